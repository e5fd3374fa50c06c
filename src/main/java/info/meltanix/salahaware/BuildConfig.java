package info.meltanix.salahaware;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
