/*
 * Reads one value of type T from a response body's character stream with its TypeAdapter and
 * closes the body whether parsing succeeds or fails.
 */
package app.gson;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import okhttp.ResponseBody;

import retrofit.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) {
        JsonReader jsonReader = this.gson.newJsonReader(value.charStream());
        try {
            T result = this.adapter.read(jsonReader);
            // Rejects trailing content, such as a second object in a body like {}{}, rather than
            // silently ignoring it.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            } else {
                return result;
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so convert declares no IOException.
            throw new JsonIOException(e);
        } finally {
            value.close();
        }
    }
}
