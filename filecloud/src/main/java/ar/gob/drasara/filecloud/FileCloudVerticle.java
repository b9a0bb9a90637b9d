/*
 * Loads the service setting, indexes its clients by id and by secret in static maps, and registers
 * a FileCloudHandler on the configured event-bus address, "filecloud" by default.
 */
package ar.gob.drasara.filecloud;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class FileCloudVerticle extends AbstractVerticle{

    /**
     * Static, so every verticle and handler in this JVM shares these maps; a repeated id or secret
     * keeps the last client listed.
     */
    public static Map<String,JsonObject> clients = new HashMap<>();
    public static Map<String,JsonObject> clients_secret = new HashMap<>();
    private String configFile = "filecloud.json";

    public FileCloudVerticle(){}
    public FileCloudVerticle(String configFile){
        this.configFile=configFile;
    }
    @Override
    public void start() {
        JsonObject setting;
        // An inline "setting" object in the deployment config wins; otherwise the file named by
        // "settingPath", or else the constructor's file name, is read blocking during start.
        if(config().containsKey("setting")){
            setting = config().getJsonObject("setting");
        }
        else{
            String settingPath = config().getString("settingPath", configFile);
            setting = vertx.fileSystem().readFileBlocking(settingPath).toJsonObject();
        }

        JsonArray clientList = setting.getJsonArray("clients");
        for(int i=0;i<clientList.size();i++){
            JsonObject client = clientList.getJsonObject(i);
            clients.put(client.getString("client_id"),client);
            clients_secret.put(client.getString("secret"),client);
        }
        String address = setting.getString("eventbusAddress","filecloud");

        vertx.eventBus().consumer(address,new FileCloudHandler(vertx,setting));
    }
}
