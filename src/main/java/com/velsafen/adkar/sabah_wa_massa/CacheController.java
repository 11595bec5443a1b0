package com.velsafen.adkar.sabah_wa_massa;

/**
 * The type AudioCacheService is bound as; clients take the service from the binder.
 */
interface CacheController {
}
