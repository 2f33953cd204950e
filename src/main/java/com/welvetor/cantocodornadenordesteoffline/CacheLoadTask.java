package com.welvetor.cantocodornadenordesteoffline;

/**
 * A pending cache load of a screen. The screens only hold and clear a reference to it.
 */
public class CacheLoadTask {
}
