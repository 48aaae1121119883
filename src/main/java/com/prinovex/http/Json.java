package com.prinovex.http;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Thin wrappers over Jackson. A new ObjectMapper is made per call, and null input gives null
 * output.
 */
public class Json {

		
	/**
	 * Returns null for a null entity instead of the JSON text "null".
	 */
	public static <T> String Serialize(T entity) throws JsonGenerationException, JsonMappingException, IOException {
		
		String json = (entity == null) ? null : new ObjectMapper().writeValueAsString(entity);
		return json;
	}

	public static <T> T Deserialize(String data, Class<T> type) throws JsonParseException, IOException {
		T value = data == null ? null : new ObjectMapper().readValue(data, type);
		
		return value;
	}
	
	public static <T> T Deserialize(InputStream data, Class<T> type) throws JsonParseException, JsonMappingException, IOException {
		T value = data == null ? null : new ObjectMapper().readValue(data, type);
		
		return value;
	}
}
