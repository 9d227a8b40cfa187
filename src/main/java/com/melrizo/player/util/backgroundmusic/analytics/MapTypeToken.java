/*
 * Gives Gson the full generic type Map<String, Object> for deserialization.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Subclassing keeps the type arguments readable at runtime despite erasure.
 */
class MapTypeToken extends TypeToken<Map<String, Object>> {
}
