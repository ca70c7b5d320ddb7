/*
 * Parses a JSON string into an instance of a given class using a Gson set up with two lenient
 * rules. JSON null read into a String becomes an empty string. Any List is accepted whether the
 * JSON holds an array, a single object or a single primitive. A new Gson instance is built with
 * both adapters on every call, so no parser state is shared between calls.
 */
package com.soltavex.production.check.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GsonUtils
{
	/**
	 * The read and write sides are not symmetric: a null String is written as JSON null, but
	 * reading that null back gives "" and not null.
	 */
	static final TypeAdapter<String> _String = new TypeAdapter<String>()
	{
		@Override
		public void write(JsonWriter writer, String s) throws IOException
		{
			if (s == null)
			{
				writer.nullValue();
			} else
			{
				writer.value(s);
			}
		}
		
		@Override
		public String read(JsonReader reader) throws IOException
		{
			if (reader.peek() == JsonToken.NULL)
			{
				// The null token has to be consumed before returning, or the reader would still be
				// positioned on it and the next read would fail.
				reader.nextNull();
				return "";
			}
			return reader.nextString();
		}
	};
	
	static final JsonDeserializer<List<?>> LIST_JSON_DESERIALIZER = new JsonDeserializer<List<?>>()
	{
		@Override
		public List<?> deserialize(final JsonElement json, final Type typeOfT,
								   final JsonDeserializationContext context) throws JsonParseException
		{
			if (json.isJsonArray())
			{
				final JsonArray array = json.getAsJsonArray();
				// This assumes typeOfT is parameterized, such as List<Foo>; its first type
				// argument is the element type that each array item is deserialized into.
				final Type itemType = ((ParameterizedType) typeOfT).getActualTypeArguments()[0];
				final List<Object> list = new ArrayList<>();
				for (int i = 0; i < array.size(); i++)
				{
					final JsonElement item = array.get(i);
					list.add(context.deserialize(item, itemType));
				}
				return list;
			} else if (json.isJsonObject())
			{
				// A lone object is wrapped as a one-element list, so {"id":1} read as List<Foo>
				// becomes a list holding a single Foo.
				final JsonObject object = json.getAsJsonObject();
				final Type itemType = ((ParameterizedType) typeOfT).getActualTypeArguments()[0];
				final List<Object> list = new ArrayList<>();
				list.add(context.deserialize(object, itemType));
				return list;
			} else
			{
				try
				{
					// A primitive becomes a one-element list of its string form whatever the
					// declared element type is, so 5 becomes ["5"]; if getAsString throws, an
					// empty list is returned instead.
					List<String> list = new ArrayList<>();
					list.add(json.getAsString());
					return list;
				}catch (Exception e){
					return Collections.EMPTY_LIST;
				}

			}
		}
	};
	
	public static <T> T GsonToBean(String gsonString, Class<T> cls)
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(String.class, _String);
		// This is registered as a hierarchy adapter, so fields declared as ArrayList or other List
		// subtypes also go through the lenient list rule.
		gsonBuilder.registerTypeHierarchyAdapter(List.class, LIST_JSON_DESERIALIZER);
		
		Gson gson = gsonBuilder.create();
		
		return gson.fromJson(gsonString, cls);
	}
	
}
