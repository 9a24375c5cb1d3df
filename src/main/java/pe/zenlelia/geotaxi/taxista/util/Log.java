package pe.zenlelia.geotaxi.taxista.util;

/** Depuración de la aplicación */
public class Log {
    
    /**
     * Debug-only code that checks this flag stays off while it is false.
     */
    public static final boolean DEBUG = false;
}
