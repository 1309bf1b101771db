package syronor.valroren.dragonsinker;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
