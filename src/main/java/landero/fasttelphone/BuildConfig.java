package landero.fasttelphone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
