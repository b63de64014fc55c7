/*
 * Implements the JsonNames annotation interface as an ordinary object holding alternative JSON key
 * names, so an instance can be built at runtime. Equality compares name arrays by content with any
 * JsonNames. The hash follows the annotation rule: the member name's hash times 127, XORed with
 * the array hash.
 */
package kz.solsaza.stepsgameandroid;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

// Runtime instance of the JsonNames annotation.
public final class CampaignConditionsDtoJsonNames implements JsonNames {
    private final String[] names;

    public CampaignConditionsDtoJsonNames(String[] names) {
        // The array is kept as passed, so the caller's later edits show through names().
        this.names = names;
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof JsonNames)) {
            return false;
        }
        return Arrays.equals(names(), ((JsonNames) other).names());
    }

    @Override
    public final int hashCode() {
        return "names".hashCode() * 127 ^ Arrays.hashCode(names);
    }

    @Override
    public final String[] names() {
        return names;
    }

    @Override
    public final String toString() {
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(names) + ")";
    }
}
