/*
 * Turns socket JSON into event objects through one shared Gson, which also serializes outgoing
 * actions. decode strips JSON nulls from the payload, maps it with GSON, and drops results that
 * fail to parse or are invalid IncomingEvents. GSON skips fields marked Exclude and reads URLs
 * leniently through UrlAdapter. It also routes every Message through MessageAdapterFactory: the
 * reflective mapping handles the plain fields and this class converts the content by hand,
 * according to the message type.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.message.AudioMessage;
import im.crisp.client.internal.message.FieldMessage;
import im.crisp.client.internal.model.Message;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Decodes socket payloads into {@link IncomingEvent}s and holds the {@link Gson} instance that
 * also encodes {@link OutgoingAction} payloads.
 * <p>
 * A {@link Message} travels as {@code {"fingerprint", "type", "from", "content", "timestamp",
 * "user", "read", "preview"}}, its {@code content} shaped by {@code type}: text is a JSON string,
 * file is {@code {name, type, url}}, animation {@code {url, type}}, audio
 * {@code {url, type, duration}} and field {@code {id, text, explain, value}}.
 */
public final class EventDecoder {

    /**
     * Marks a field Gson must skip in both directions: local state that is only cached on disk,
     * or a value this class encodes by hand (the message content).
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Exclude {
    }

    public static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(Exclude.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .registerTypeAdapter(URL.class, new UrlAdapter().nullSafe())
            .registerTypeAdapterFactory(new MessageAdapterFactory())
            .create();

    /**
     * Holds only static members and is never instantiated.
     */
    private EventDecoder() {
    }

    /**
     * Decode a socket payload. Explicit JSON nulls are dropped first, so a missing or null value
     * both leave the field's default in place.
     *
     * @return The decoded object, or null when the payload does not match the class or lacks what
     * an {@link IncomingEvent} needs.
     */
    @Nullable
    public static <T> T decode(@NonNull JSONObject json, @NonNull Class<T> c) {
        try {
            // Converting the org.json object to a Gson tree goes through its JSON text, because
            // the two libraries share no object model.
            JsonElement tree = JsonParser.parseString(json.toString());
            // Nulls are removed before mapping, so a field with an initializer keeps that value
            // instead of being overwritten with null.
            removeNulls(tree);
            T decoded = GSON.fromJson(tree, c);
            if (decoded instanceof IncomingEvent) {
                IncomingEvent event = (IncomingEvent) decoded;
                // An event carrying a server error is returned even when invalid, so receivers
                // still see the error; only error-free invalid events are dropped.
                if (event.getError() == null && !event.isValid()) {
                    return null;
                }
            }
            return decoded;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Walks objects and arrays recursively, removing every JSON null in place; primitives are left
     * alone.
     */
    private static void removeNulls(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // The entries are copied first, because removing from the object while iterating its
            // live entry set would throw ConcurrentModificationException.
            for (Map.Entry<String, JsonElement> entry : new ArrayList<>(object.entrySet())) {
                if (entry.getValue().isJsonNull()) {
                    object.remove(entry.getKey());
                } else {
                    removeNulls(entry.getValue());
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // Iterating from the end keeps unvisited indices stable after a removal. For example,
            // [null, 1, null] removes index 2, recurses into 1, then removes index 0, leaving [1].
            for (int i = array.size() - 1; i >= 0; i--) {
                if (array.get(i).isJsonNull()) {
                    array.remove(i);
                } else {
                    removeNulls(array.get(i));
                }
            }
        }
    }

    /**
     * URLs travel as strings. An empty or malformed one reads as null instead of failing the event.
     */
    private static final class UrlAdapter extends TypeAdapter<URL> {

        @Override
        public void write(JsonWriter out, URL value) throws IOException {
            // The value is never null here because the adapter is registered wrapped in nullSafe.
            out.value(value.toExternalForm());
        }

        @Override
        public URL read(JsonReader in) throws IOException {
            // A number, boolean, object or array is consumed whole with skipValue, so the reader
            // stays aligned for the fields after it.
            if (in.peek() != JsonToken.STRING) {
                in.skipValue();
                return null;
            }
            try {
                // An empty string or a string without a known protocol throws
                // MalformedURLException and reads as null.
                return new URL(in.nextString());
            } catch (MalformedURLException e) {
                return null;
            }
        }
    }

    /**
     * Reads and writes {@link Message} with the reflective mapping for its plain fields, and its
     * content by hand according to its type.
     */
    private static final class MessageAdapterFactory implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson to try other factories, so this one only affects Message.
            if (type.getRawType() != Message.class) {
                return null;
            }
            // getDelegateAdapter returns the adapter Gson would use if this factory did not exist,
            // so the plain fields are mapped reflectively without calling back into this adapter
            // forever.
            final TypeAdapter<Message> delegate = gson.getDelegateAdapter(this, TypeToken.get(Message.class));
            // Messages are buffered as whole trees so the content can be handled separately from
            // the other fields.
            final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new TypeAdapter<Message>() {
                @Override
                public void write(JsonWriter out, Message message) throws IOException {
                    if (message == null) {
                        out.nullValue();
                        return;
                    }
                    // The delegate writes the plain fields, and the hand-made content is then put
                    // into that tree.
                    JsonObject tree = delegate.toJsonTree(message).getAsJsonObject();
                    JsonElement content = encodeContent(gson, message);
                    if (content != null) {
                        // JsonObject.add replaces any existing content key; when encodeContent
                        // returns null, the tree keeps whatever the delegate wrote.
                        tree.add("content", content);
                    }
                    elements.write(out, tree);
                }

                @Override
                public Message read(JsonReader in) throws IOException {
                    // The whole object is read before the content is interpreted, because JSON key
                    // order is not fixed and type may come after content.
                    JsonElement tree = elements.read(in);
                    if (tree == null || tree.isJsonNull()) {
                        return null;
                    }
                    if (!tree.isJsonObject()) {
                        // The exception ends the decode of the enclosing event, which decode turns
                        // into null.
                        throw new JsonParseException("Message is not an object");
                    }
                    JsonObject object = tree.getAsJsonObject();
                    Message message = delegate.fromJsonTree(object);
                    // Content is decoded from the raw element after the delegate, because its
                    // shape depends on the type the delegate has just read.
                    message.setContent(decodeContent(gson, message.getType(), object.get("content")));
                    return message;
                }
            };
        }

        @Nullable
        private static JsonElement encodeContent(Gson gson, Message message) {
            Serializable content = message.getContent();
            // With no content or no type, nothing is added, so the content key is left as the
            // delegate wrote it.
            if (content == null || message.getType() == null) {
                return null;
            }
            switch (message.getType()) {
                case TEXT:
                    // Text is sent as a bare JSON string, matching the TEXT case of decodeContent.
                    return new JsonPrimitive(((TextContent) content).getText());
                case FILE:
                case ANIMATION:
                case AUDIO:
                case FIELD:
                    // Gson picks the adapter from the runtime class of content, so each content
                    // class keeps its own field mapping.
                    return gson.toJsonTree(content);
                default:
                    // Identity prompts and typing indicators are local only
                    return null;
            }
        }

        @Nullable
        private static Serializable decodeContent(Gson gson, @Nullable Message.Type type, @Nullable JsonElement content) {
            // A missing type, or a type name Gson could not map to the enum, arrives here as null
            // and fails the whole event.
            if (type == null) {
                throw new JsonParseException("Unknown message type");
            }
            switch (type) {
                case TEXT:
                    // Only a JSON string is accepted, so a number, object or missing content for a
                    // text message fails the decode.
                    if (content == null || !content.isJsonPrimitive() || !content.getAsJsonPrimitive().isString()) {
                        throw new JsonParseException("Text content is not a string");
                    }
                    return new TextContent(content.getAsString());
                case FILE:
                    return gson.fromJson(requireObject(content), FileContent.class);
                case ANIMATION:
                    return gson.fromJson(requireObject(content), AnimationContent.class);
                case AUDIO:
                    return gson.fromJson(requireObject(content), AudioMessage.class);
                case FIELD:
                    return gson.fromJson(requireObject(content), FieldMessage.class);
                // Known types not listed above get no content when read.
                default:
                    return null;
            }
        }

        /**
         * Throws for missing content, a string, a number or an array, so file, animation, audio
         * and field messages always decode from an object.
         */
        private static JsonObject requireObject(@Nullable JsonElement content) {
            if (content == null || !content.isJsonObject()) {
                throw new JsonParseException("Content is not an object");
            }
            return content.getAsJsonObject();
        }
    }
}
