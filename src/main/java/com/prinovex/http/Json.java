/*
 * Wraps Jackson's ObjectMapper to turn objects into JSON text and JSON text or streams into typed
 * objects. Each call makes a new mapper, and a null input gives null instead of reaching the
 * mapper.
 */
package com.prinovex.http;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class Json {

		
	public static <T> String Serialize(T entity) throws JsonGenerationException, JsonMappingException, IOException {
		
		return (entity == null) ? null : new ObjectMapper().writeValueAsString(entity);
	}

	/**
	 * Mapping errors surface as IOException, since JsonMappingException is one of its subclasses.
	 */
	public static <T> T Deserialize(String data, Class<T> type) throws JsonParseException, IOException {
		return data == null ? null : new ObjectMapper().readValue(data, type);
	}
	
	public static <T> T Deserialize(InputStream data, Class<T> type) throws JsonParseException, JsonMappingException, IOException {
		return data == null ? null : new ObjectMapper().readValue(data, type);
	}
}
