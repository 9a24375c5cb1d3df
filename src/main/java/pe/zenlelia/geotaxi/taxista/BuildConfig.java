package pe.zenlelia.geotaxi.taxista;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
