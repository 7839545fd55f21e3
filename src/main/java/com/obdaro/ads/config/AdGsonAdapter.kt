/*
 * Parses the ad config into an AdConfiguration, reading header networks, ad networks and
 * placements in that order and gathering every rejected entry into one shared issues list passed
 * through each step. Network entries are picked by their type field and handed whole to a plain
 * Gson, while placements are read by hand and then keyed by ContextId and PlacementId. Callers
 * register the deserializer through adapt before parsing.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Reads the ad config JSON:
 *
 *     {"headerNetworks": {"<id>": {"type": "A9" | "PREBID", ...}},
 *      "adNetworks": {"<id>": {"type": "DFP" | "MLN" | "FACEBOOK" | "NATIVO" | "VAST" | "TABOOLA", ...}},
 *      "placements": {"<ContextId>": {"<PlacementId>": {"firstPlacement": 3, "minimumSpacing": 5,
 *          "waterfall": [{"networkId": "<id>", "param": {"type": "Native" | "Display",
 *                                                       "adSizes": ["BANNER", "RECTANGLE"]}}]}}}}
 *
 * The fields of a network are those of its AdNetworkConfig or HeaderNetworkConfig class; its id is
 * its key. A placement with firstPlacement is a stream placement. Entries that can't be read are
 * left out and reported in parseErrors.
 */
object AdGsonAdapter {

    /**
     * Has no adapters registered, so reading a network class with it never comes back into
     * Deserializer.
     */
    private val plain = Gson()

    /**
     * Returns the same builder so that registration can be chained with other settings.
     */
    @JvmStatic
    fun adapt(builder: GsonBuilder): GsonBuilder =
        builder.registerTypeAdapter(AdConfiguration::class.java, Deserializer)

    private object Deserializer : JsonDeserializer<AdConfiguration> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AdConfiguration {
            // A root that is not a JSON object throws here, outside any per-entry catch, and fails
            // the whole read.
            val root = json.asJsonObject
            val issues = mutableListOf<ParseIssue>()

            // The type is matched after uppercasing, so "a9" reads as A9; an unknown or missing
            // type throws, and readEach reports the entry as INVALID_ENTRY.
            val headerNetworks = readEach(root, "headerNetworks", ParseIssue.Phase.HeaderNetworks, issues) { id, obj ->
                val type = HeaderNetworkType.valueOf(obj.get("type").asString.uppercase())
                val cls = when (type) {
                    HeaderNetworkType.A9 -> HeaderNetworkConfig.A9::class.java
                    HeaderNetworkType.PREBID -> HeaderNetworkConfig.PREBID::class.java
                }
                plain.fromJson(withId(obj, id), cls)
            }

            val adNetworks = readEach(root, "adNetworks", ParseIssue.Phase.AdNetworks, issues) { id, obj ->
                val type = NetworkType.valueOf(obj.get("type").asString.uppercase())
                val cls = when (type) {
                    NetworkType.DFP -> AdNetworkConfig.DFP::class.java
                    NetworkType.MLN -> AdNetworkConfig.MLN::class.java
                    NetworkType.FACEBOOK -> AdNetworkConfig.Facebook::class.java
                    NetworkType.NATIVO -> AdNetworkConfig.Nativo::class.java
                    NetworkType.VAST -> AdNetworkConfig.Vast::class.java
                    NetworkType.TABOOLA -> AdNetworkConfig.Taboola::class.java
                }
                plain.fromJson(withId(obj, id), cls)
            }

            // Each context object is read placement by placement, so a bad placement drops only
            // itself. Unknown placement names are then reported and dropped, and last unknown
            // context names, with all these issues under phase Placements.
            val placements = readEach(root, "placements", ParseIssue.Phase.Placements, issues) { _, contextObj ->
                enumKeys<PlacementId, PlacementConfig>(
                    readEach(contextObj, null, ParseIssue.Phase.Placements, issues) { _, obj -> readPlacement(obj) }, issues)
            }.let { enumKeys<ContextId, Map<PlacementId, PlacementConfig>>(it, issues) }

            return AdConfiguration(headerNetworks, adNetworks, placements, issues)
        }

        /** Reads each member of root[key] (or of root itself when key is null) that is an object. */
        private fun <T> readEach(
            root: JsonObject,
            key: String?,
            phase: ParseIssue.Phase,
            issues: MutableList<ParseIssue>,
            read: (String, JsonObject) -> T
        ): Map<String, T> {
            // A missing key gives an empty map rather than a failure.
            val members = (if (key == null) root else root.getAsJsonObject(key)) ?: return emptyMap()
            // Keeps the JSON order of the entries.
            val result = LinkedHashMap<String, T>()
            for ((id, element) in members.entrySet()) {
                // Only RuntimeExceptions are caught, which covers Gson's cast errors, null members
                // and enum valueOf failures.
                try {
                    result[id] = read(id, element.asJsonObject)
                } catch (e: RuntimeException) {
                    issues.add(ParseIssue(ParseIssue.Reason.INVALID_ENTRY, phase, "Unable to read $id", e))
                }
            }
            return result
        }

        /** The entries whose key names a constant of E; the others are reported. */
        private inline fun <reified E : Enum<E>, T> enumKeys(map: Map<String, T>, issues: MutableList<ParseIssue>): Map<E, T> {
            val result = LinkedHashMap<E, T>()
            for ((key, value) in map) {
                // The match ignores case, so "front_page" gives FRONT_PAGE; two keys that differ
                // only in case map to one constant, and the later one wins.
                val constant = enumValues<E>().firstOrNull { it.name.equals(key, ignoreCase = true) }
                if (constant == null) {
                    issues.add(ParseIssue(ParseIssue.Reason.UNKNOWN_TYPE, ParseIssue.Phase.Placements, "Unknown ${E::class.java.simpleName} $key"))
                } else {
                    result[constant] = value
                }
            }
            return result
        }

        private fun withId(obj: JsonObject, id: String): JsonObject {
            // Copies so the parsed tree is left as it was; an id set in the entry itself is kept
            // over its key.
            val copy = obj.deepCopy()
            if (!copy.has("id")) copy.addProperty("id", id)
            return copy
        }

        private fun readPlacement(obj: JsonObject): PlacementConfig {
            // A missing waterfall gives an empty list; an entry without networkId throws, and the
            // whole placement is reported.
            val waterfall = obj.getAsJsonArray("waterfall")?.map { element ->
                val entry = element.asJsonObject
                PlacementConfig.WaterfallEntry(
                    entry.get("networkId").asString,
                    entry.getAsJsonObject("param")?.let(::readParameter)
                )
            } ?: emptyList()
            // Only the presence of firstPlacement selects a stream placement: {"firstPlacement":
            // 3} gives Stream(3, 0, []).
            return if (obj.has("firstPlacement")) {
                PlacementConfig.Stream(
                    obj.get("firstPlacement").asInt,
                    obj.get("minimumSpacing")?.asInt ?: 0,
                    waterfall
                )
            } else {
                PlacementConfig.Slot(waterfall)
            }
        }

        // Any type other than display, including none, gives Native; an unknown adSizes name
        // throws and drops the placement.
        private fun readParameter(obj: JsonObject): AdNetworkParameter =
            when (obj.get("type")?.asString?.lowercase()) {
                "display" -> AdNetworkParameter.Dfp.Display(
                    obj.getAsJsonArray("adSizes")?.map { AdNetworkParameter.Dfp.AdSize.valueOf(it.asString.uppercase()) }
                        ?: emptyList()
                )
                else -> AdNetworkParameter.Dfp.Native
            }
    }
}
