/*
 * Prepares an item hover event by turning data components held as SNBT text into JSON component
 * values. prepare parses each such component with TagStringIO and passes it to json. json maps the
 * tag tree recursively onto Gson elements, and the result is wrapped with GsonDataComponentValue.
 * Components of other kinds are kept unchanged and in their original order.
 */
package xyz.beltevio.donutscoreboard.common;

import java.io.IOException;
import java.util.LinkedHashMap;

import xyz.beltevio.donutscoreboard.libs.gson.JsonArray;
import xyz.beltevio.donutscoreboard.libs.gson.JsonElement;
import xyz.beltevio.donutscoreboard.libs.gson.JsonObject;
import xyz.beltevio.donutscoreboard.libs.gson.JsonPrimitive;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.key.Key;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.BinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.ByteArrayBinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.CompoundBinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.IntArrayBinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.ListBinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.LongArrayBinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.NumberBinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.StringBinaryTag;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.TagStringIO;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.nbt.api.BinaryTagHolder;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.event.DataComponentValue;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.event.HoverEvent;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.gson.GsonDataComponentValue;

final class ItemHoverData {
    private ItemHoverData() {}

    static HoverEvent.ShowItem prepare(HoverEvent.ShowItem item) {
        // The item is returned unchanged when no component needs converting.
        if (item.dataComponents().values().stream().noneMatch(BinaryTagHolder.class::isInstance)) return item;
        var converted = new LinkedHashMap<Key, DataComponentValue>();
        item.dataComponents().forEach((key, value) -> {
            if (value instanceof BinaryTagHolder holder) {
                // An SNBT parse failure surfaces as an IllegalArgumentException naming the
                // component key. It escapes forEach and aborts the whole conversion.
                try { converted.put(key, GsonDataComponentValue.gsonDataComponentValue(json(TagStringIO.get().asTag(holder.string())))); }
                catch (IOException failure) { throw new IllegalArgumentException("Invalid item-hover data component: " + key.asString(), failure); }
            } else converted.put(key, value);
        });
        return item.dataComponents(converted);
    }

    /**
     * Compounds become objects, strings and numbers become primitives, and lists and byte, int and
     * long arrays become JSON arrays. Any other tag type throws.
     */
    private static JsonElement json(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) {
            JsonObject object = new JsonObject();
            compound.forEach(entry -> object.add(entry.getKey(), json(entry.getValue())));
            return object;
        }
        if (tag instanceof StringBinaryTag string) return new JsonPrimitive(string.value());
        // The number tag's own numeric value is used, so a byte tag of 1 becomes the JSON number
        // 1, not a boolean.
        if (tag instanceof NumberBinaryTag number) return new JsonPrimitive(number.numberValue());
        JsonArray array = new JsonArray();
        if (tag instanceof ListBinaryTag list) list.forEach(value -> array.add(json(value)));
        else if (tag instanceof ByteArrayBinaryTag bytes) for (int i = 0; i < bytes.size(); i++) array.add(bytes.get(i));
        else if (tag instanceof IntArrayBinaryTag ints) for (int i = 0; i < ints.size(); i++) array.add(ints.get(i));
        else if (tag instanceof LongArrayBinaryTag longs) for (int i = 0; i < longs.size(); i++) array.add(longs.get(i));
        else throw new IllegalArgumentException("Unsupported item-hover NBT tag: " + tag.type());
        // Array contents are added one element at a time as plain numbers.
        return array;
    }
}
