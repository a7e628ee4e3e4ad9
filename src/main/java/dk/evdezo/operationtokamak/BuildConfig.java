package dk.evdezo.operationtokamak;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
