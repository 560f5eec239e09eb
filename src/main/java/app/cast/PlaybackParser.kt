/*
 * Turns text messages from the cast receiver protocol into CastCommand values and builds the
 * outgoing hello message. Every field is read through small accessors that take several candidate
 * keys, usually snake_case and camelCase spellings, and return the first usable value, so each
 * parser accepts either form. parseMessage dispatches on the type field and hands playback bundles
 * to parsePlaybackResponse, which combines parseEpisodes, parseLineOptions and parsePagination.
 * Header maps from episodes, lines and bundles all pass through filterHeaders. The shared json
 * instance is used both to parse incoming text and, through toJsonString, to encode outgoing
 * objects; the object holds no other state.
 */
package app.cast

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * JSON accessors, parsers and message builders for the cast receiver protocol.
 */
object PlaybackParser {

    /**
     * ignoreUnknownKeys and isLenient let parsing accept extra fields and looser syntax; messages
     * are only read as JSON trees, and values are then pulled out by hand through the accessors
     * below.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        encodeDefaults = false
    }

    // region element accessors
    fun getElement(obj: JsonObject, vararg keys: String): JsonElement? {
        // Keys are tried in the order given, and a key present with JSON null counts as absent so
        // the next alias is consulted: {"a":null,"b":1} with keys a, b yields 1.
        for (key in keys) {
            val value = obj[key]
            if (value != null && value !is JsonNull) return value
        }
        return null
    }

    fun getString(obj: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            // Objects and arrays are skipped, as are null and blank strings, so {"id":"
            // ","token":"t1"} with keys id, token gives t1. A number primitive yields its literal
            // text, so 7 becomes "7".
            val primitive = obj[key] as? JsonPrimitive ?: continue
            val value = primitive.contentOrNull
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    fun getBoolean(obj: JsonObject, vararg keys: String): Boolean? {
        for (key in keys) {
            // A value that does not read as a boolean is passed over and the next alias is tried;
            // null means no key produced one.
            val primitive = obj[key] as? JsonPrimitive ?: continue
            val value = primitive.booleanOrNull
            if (value != null) return value
        }
        return null
    }

    fun getInt(obj: JsonObject, vararg keys: String): Int? {
        for (key in keys) {
            // intOrNull gives null for values that are not whole numbers or that fall outside the
            // Int range, so such a key falls through to the next alias.
            val primitive = obj[key] as? JsonPrimitive ?: continue
            val value = primitive.intOrNull
            if (value != null) return value
        }
        return null
    }

    fun getLong(obj: JsonObject, vararg keys: String): Long? {
        for (key in keys) {
            // Same key walk as getInt but over the full Long range; a value with a fraction still
            // yields null.
            val primitive = obj[key] as? JsonPrimitive ?: continue
            val value = primitive.longOrNull
            if (value != null) return value
        }
        return null
    }

    /** Accepts a number or a numeric string. */
    fun getLongLenient(obj: JsonObject, vararg keys: String): Long? {
        for (key in keys) {
            val primitive = obj[key] as? JsonPrimitive ?: continue
            // When longOrNull fails, the raw content is parsed with toLongOrNull, so a quoted
            // "1700" becomes 1700. Text with a fraction or surrounding spaces still gives null,
            // and the next key is tried.
            val value = primitive.longOrNull
                ?: primitive.contentOrNull?.let { it.toLongOrNull() }
            if (value != null) return value
        }
        return null
    }

    /** Reads a float, falling back to a double narrowed to float. */
    fun getFloat(obj: JsonObject, vararg keys: String): Float? {
        for (key in keys) {
            val primitive = obj[key] as? JsonPrimitive ?: continue
            // The double reading is only a second attempt, and any value it supplies is narrowed
            // to float precision.
            val value = primitive.floatOrNull
                ?: primitive.doubleOrNull?.toFloat()
            if (value != null) return value
        }
        return null
    }

    fun getObject(obj: JsonObject, vararg keys: String): JsonObject? =
        getElement(obj, *keys) as? JsonObject

    fun getHeaders(obj: JsonObject, vararg keys: String): Map<String, String> {
        // A missing or non-object headers field gives an empty map. Entries whose value is an
        // object, an array or null are dropped, while a number keeps its literal text:
        // {"X-A":"1","X-B":2,"X-C":{}} gives X-A=1 and X-B=2.
        val value = getObject(obj, *keys) ?: return emptyMap()
        return value.mapNotNull { (headerKey, headerValue) ->
            (headerValue as? JsonPrimitive)?.contentOrNull?.let { headerKey to it }
        }.toMap()
    }

    /** The first line flagged `selected`, else the first line. */
    fun findSelectedObject(element: JsonElement?): JsonObject? {
        // Non-object entries are ignored while searching for selected == true, and the first
        // flagged line wins when several are flagged. The fallback only looks at the array's first
        // element, so if that element is not an object the result is null even when later objects
        // exist.
        val array = element as? JsonArray ?: return null
        val selected = array.mapNotNull { it as? JsonObject }
            .firstOrNull { getBoolean(it, "selected") == true }
        return selected ?: (array.firstOrNull() as? JsonObject)
    }
    // endregion

    // region parsers
    fun parseEpisodes(element: JsonElement?): List<TvEpisode> {
        // Non-object items are skipped, and entries whose id resolves blank are removed at the
        // end. The id may come from the token field when no id alias is present.
        val array = element as? JsonArray ?: return emptyList()
        return array.mapNotNull { item ->
            val episode = item as? JsonObject ?: return@mapNotNull null
            // When a selected line exists, its headers are used even if it has none, and the
            // episode's own headers are read only when no line is found.
            val selectedLine = findSelectedObject(getElement(episode, "lines"))
            // url and urlKind prefer the episode's own fields and otherwise come from the same
            // selected line; urlKind ends as unknown when neither source has one.
            TvEpisode(
                id = getString(episode, "id", "episodeId", "episode_id", "token") ?: "",
                label = getString(
                    episode,
                    "label",
                    "displayName",
                    "display_name",
                    "title",
                    "episodeLabel",
                    "episode_label",
                ),
                index = getInt(episode, "index", "episode", "episodeNumber", "episode_number"),
                url = getString(episode, "url", "playbackUrl", "playback_url")
                    ?: findSelectedObject(getElement(episode, "lines"))
                        ?.let { getString(it, "url", "playbackUrl", "playback_url") },
                urlKind = getString(episode, "urlKind", "url_kind")
                    ?: findSelectedObject(getElement(episode, "lines"))
                        ?.let { getString(it, "urlKind", "url_kind") }
                        ?: "unknown",
                headers = filterHeaders(getHeaders(selectedLine ?: episode, "headers")),
                token = getString(episode, "token", "episode_token", "episodeToken"),
            )
        }.filter { it.id.isNotBlank() }
    }

    fun parseLineOptions(element: JsonElement?): List<TvLine> {
        // Lines without a usable id are removed after mapping. preferenceWeight defaults to 0 and
        // is capped at 1000, but negative values pass unchanged: 2500 becomes 1000 and -5 stays
        // -5. resolveRequired and defaultPriority are false unless the field is literally true,
        // while resolved stays null when absent.
        val array = element as? JsonArray ?: return emptyList()
        return array.mapNotNull { item ->
            val line = item as? JsonObject ?: return@mapNotNull null
            TvLine(
                id = getString(
                    line,
                    "playback_source_id",
                    "id",
                    "lineId",
                    "line_id",
                    "playbackGroupId",
                    "playback_group_id",
                ) ?: "",
                label = getString(
                    line,
                    "label",
                    "displayLabel",
                    "display_label",
                    "providerName",
                    "provider_name",
                ),
                url = getString(line, "url", "playbackUrl", "playback_url"),
                urlKind = getString(line, "urlKind", "url_kind") ?: "unknown",
                headers = filterHeaders(getHeaders(line, "headers")),
                resolved = getBoolean(line, "resolved"),
                resolveMode = getString(line, "resolveMode", "resolve_mode"),
                resolveRequired = getBoolean(line, "resolveRequired", "resolve_required") == true,
                defaultPriority = getBoolean(line, "defaultPriority", "default_priority") == true,
                preferenceWeight = (getInt(line, "preferenceWeight", "preference_weight") ?: 0)
                    .coerceAtMost(1000),
            )
        }.filter { it.id.isNotBlank() }
    }

    fun parsePagination(obj: JsonObject): TvEpisodePage {
        // Offset and limit prefer the nested pagination object and fall back to top-level
        // episode_offset and episode_limit; total and hasMore come only from the nested object.
        // For example, {"episode_offset":20} gives offset 20, with limit, total and hasMore all
        // null.
        val pagination = getObject(obj, "episode_pagination", "episodePagination")
        return TvEpisodePage(
            offset = pagination?.let { getInt(it, "offset") }
                ?: getInt(obj, "episode_offset", "episodeOffset")
                ?: 0,
            limit = pagination?.let { getInt(it, "limit") }
                ?: getInt(obj, "episode_limit", "episodeLimit"),
            total = pagination?.let { getInt(it, "total_count", "totalCount", "total") },
            hasMore = pagination?.let { getBoolean(it, "has_more", "hasMore") },
        )
    }
    // endregion

    /** Hop-by-hop header names. */
    val hopByHopHeaders = setOf(
        "connection",
        "content-length",
        "host",
        "te",
        "trailer",
        "transfer-encoding",
        "upgrade",
    )

    /** Drop hop-by-hop headers and any with an empty value. */
    fun filterHeaders(headers: Map<String, String>): Map<String, String> =
        headers.filterValues { it.isNotEmpty() }
            .filterKeys { it.lowercase() !in hopByHopHeaders }

    /** Builds the `receiver.hello` message. */
    fun buildHelloMessage(
        appInstallId: String,
        deviceName: String,
        deviceModel: String?,
        receiverSessionToken: String?,
        resetPairing: Boolean,
    ): String {
        // receiver_session_token is written only when a token is given, while device_model is
        // always written and becomes JSON null when absent.
        val message = buildJsonObject {
            put("type", "receiver.hello")
            put("site_host", "cast-site.example")
            put("app_install_id", appInstallId)
            if (receiverSessionToken != null) put("receiver_session_token", receiverSessionToken)
            put("reset_pairing", resetPairing)
            put("device_name", deviceName)
            put("device_model", deviceModel)
            put("app_version", "0.1.6")
            put(
                "metadata",
                buildJsonObject {
                    // The metadata flags are fixed capability declarations, and none of them
                    // depend on the arguments.
                    put("platform", "android_tv")
                    put("hls", true)
                    put("request_headers", true)
                    put("playback_rate", true)
                    put("system_volume", true)
                    put("episode_switch", true)
                    put("episode_token_hint", true)
                    put("playback_session_v2", true)
                    put("playback_source_v2", true)
                    put("line_switch", true)
                    put("remote_control", true)
                    put("local_tv_keys", true)
                    put("state_snapshot", true)
                    put("min_sdk", 23)
                },
            )
        }
        // Encoded with the shared json instance, which has no pretty printing, so the message is
        // compact single-line text.
        return toJsonString(message)
    }

    // region incoming messages
    /**
     * Turns one incoming text message into a command. Text that is not a JSON object becomes a
     * ProtocolError and a type not listed here an UnknownMessage carrying the raw text.
     */
    fun parseMessage(text: String): CastCommand {
        // A syntax error and valid JSON that is not an object, such as an array, both land in the
        // catch, because the failed cast throws as well. Either way the result is ProtocolError
        // with code bad_message and the exception's message.
        val obj = try {
            json.parseToJsonElement(text) as JsonObject
        } catch (e: Exception) {
            return ProtocolError("bad_message", e.message)
        }
        // A missing or blank type becomes the empty string and falls to the else branch, giving
        // UnknownMessage with type "" and the original text. Required strings such as the pairing
        // code and variant id default to "" instead of rejecting the message.
        return when (val type = getString(obj, "type") ?: "") {
            "pairing.created" -> PairingCreated(
                getString(obj, "pairing_code", "pairingCode") ?: "",
                getString(obj, "pairing_url", "pairingUrl") ?: "",
                getString(obj, "receiver_token", "receiverToken"),
                getLongLenient(obj, "expires_at_epoch_ms", "expiresAtEpochMs"),
            )
            "receiver.paired" -> ReceiverPaired(
                getString(obj, "controller_name", "controllerName"),
                getString(obj, "controller_id", "controllerId"),
                getString(obj, "receiver_token", "receiverToken"),
                getString(obj, "cast_session_id", "castSessionId"),
                getString(obj, "user_display_name", "userDisplayName"),
                getString(obj, "user_session_id", "userSessionId"),
            )
            "receiver.paired_locked" -> PairedLocked(getString(obj, "device_id", "deviceId"), getString(obj, "message"))
            "cast.intent" -> CastIntent(
                getString(obj, "command_id", "commandId"),
                getString(obj, "request_id", "requestId"),
                getString(obj, "variant_id", "variantId") ?: "",
                getString(obj, "title"),
                getString(obj, "episode"),
                getString(obj, "line"),
                getLongLenient(obj, "resume_position_seconds", "resumePositionSeconds"),
                getFloat(obj, "playback_rate", "playbackRate"),
                getInt(obj, "episode_limit", "episodeLimit"),
                getInt(obj, "episode_offset", "episodeOffset"),
                getString(obj, "episode_token", "episodeToken"),
            )
            "playback.bundle", "playback.source" -> parsePlaybackResponse(obj)
            "episode.page" -> {
                // Only this branch fills in a limit of 50 when none is given; offset is already 0
                // when absent, while total and hasMore may stay null.
                val page = parsePagination(obj)
                EpisodePage(
                    getString(obj, "request_id", "requestId"),
                    getString(obj, "variant_id", "variantId") ?: "",
                    parseEpisodes(getElement(obj, "episodes")),
                    page.offset,
                    page.limit ?: 50,
                    page.total,
                    page.hasMore,
                )
            }
            "player.command" -> PlayerCommand(
                getString(obj, "command_id", "commandId"),
                getString(obj, "command") ?: "",
                getLongLenient(obj, "seconds"),
                getLongLenient(obj, "position_seconds", "positionSeconds"),
                getFloat(obj, "playback_rate", "playbackRate"),
                getInt(obj, "volume_percent", "volumePercent"),
                getBoolean(obj, "muted"),
                getString(obj, "episode_id", "episodeId"),
                getInt(obj, "episode_index", "episodeIndex"),
                getString(obj, "line_id", "lineId"),
                getLongLenient(obj, "issued_at_epoch_ms", "issuedAtEpochMs"),
                getLongLenient(obj, "ttl_ms", "ttlMs"),
            )
            "protocol.error" -> ProtocolError(getString(obj, "code") ?: "protocol_error", getString(obj, "message"))
            "keepalive" -> KeepAlive
            "noop" -> NoOp
            else -> UnknownMessage(type, text)
        }
    }
    // endregion

    // region playback bundle
    /**
     * Parse a playback bundle message. Its `entry` object is required; without it the
     * message is reported as malformed.
     */
    fun parsePlaybackResponse(bodyObj: JsonObject): CastCommand {
        // A missing or non-object entry yields a ProtocolError whose code is playback.bundle for
        // both accepted types and whose message is the whole body re-encoded.
        val entry = getObject(bodyObj, "entry")
            ?: return ProtocolError("playback.bundle", toJsonString(bodyObj))
        // The line flagged selected, or else the first line, supplies the fallback URL, the url
        // kind, the headers and a fallback selected line id.
        val selectedLine = findSelectedObject(getElement(entry, "line_options"))
        val page = parsePagination(entry)

        // A url on the entry itself wins over the line's, and when neither exists the command
        // carries an empty URL. urlKind, unlike the url, is read only from the line.
        val playbackUrl = getString(entry, "url")
            ?: selectedLine?.let { getString(it, "url", "playbackUrl", "playback_url") }
        val urlKind = selectedLine?.let { getString(it, "url_kind", "urlKind") } ?: "unknown"
        // Headers come only from the selected line and are filtered, so with no line the map is
        // empty.
        val directMediaHeaders = filterHeaders(selectedLine?.let { getHeaders(it, "headers") } ?: emptyMap())

        // The request id tries camelCase before snake_case and also accepts command ids. The last
        // argument is true only when the message type was playback.source, which lets one parser
        // serve both types. Pagination values pass through unchanged, so limit may be null here,
        // unlike in episode.page.
        return CastLoadCommand(
            getString(bodyObj, "requestId", "request_id", "commandId", "command_id"),
            null,
            getString(entry, "variant_id", "variantId"),
            getString(entry, "title") ?: "",
            getString(entry, "selected_episode_id", "selectedEpisodeId"),
            getString(entry, "selected_episode_label", "selectedEpisodeLabel"),
            getString(entry, "selected_line_id", "selectedLineId")
                ?: selectedLine?.let { getString(it, "playback_source_id", "id") },
            playbackUrl ?: "",
            urlKind,
            directMediaHeaders,
            null,
            null,
            parseEpisodes(getElement(entry, "episodes")),
            parseLineOptions(getElement(entry, "line_options", "lineOptions")),
            page.offset,
            page.limit,
            page.total,
            page.hasMore,
            null,
            null,
            getString(entry, "selected_episode_token", "selectedEpisodeToken"),
            getString(bodyObj, "type") == "playback.source",
        )
    }
    // endregion

    fun toJsonString(obj: JsonObject): String =
        json.encodeToString(JsonObject.serializer(), obj)
}
