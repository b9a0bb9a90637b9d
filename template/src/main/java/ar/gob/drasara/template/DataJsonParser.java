/*
 * Converts a Vert.x JsonObject into a plain HashMap, recursively. Nested objects become nested
 * DataJsonParser instances, and arrays become LinkedLists whose object elements are wrapped the
 * same way. Callers read the result through get or map.
 */
package ar.gob.drasara.template;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataJsonParser {

    public Map<String,Object> map(){
        return json;
    }
    private Map<String,Object> json;

    public DataJsonParser(JsonObject js){
        Map<String, Object> map = js.getMap();
        json = new HashMap<>();
        map.forEach((k,v) ->{
            if(v instanceof JsonObject){
                json.put(k,new DataJsonParser((JsonObject) v));
            }
            else if(v instanceof JsonArray) {
                JsonArray arr = (JsonArray) v;
                List list = new LinkedList();
                arr.forEach(e -> {
                    if (e instanceof JsonObject) {
                        list.add(new DataJsonParser((JsonObject) e));
                    } else
                        list.add(e);
                });
                json.put(k,list);
            }
            else
                json.put(k,v);

        });


    }

    public Object get(String field){
        return this.json.get(field);
    }
}
