/*
 * Forwards file writes and template rendering to the remote "template" service through the
 * inherited request call, turning each reply into a typed future.
 */
package ar.gob.drasara.template;

import ar.gob.drasara.msbase.BaseServ;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

public class Template extends BaseServ {

    public Template(String token, Vertx vertx) {
        super(token, vertx);
    }

    public Future<Void> write(byte[] bytes, String fileName) {
        Promise<Void> p = Promise.promise();

        // The reply body is ignored, so callers learn only whether the write succeeded or failed.
        request("template", "write", 
            new JsonObject()
            .put("path", fileName)
            .put("content", bytes)
        ).onFailure(e -> {
            p.fail(e);
        }).onSuccess(v -> {
            p.complete();
        });

        return p.future();
    }


    public Future<String> velocity(String path, JsonObject envelope) {
        Promise<String> p = Promise.promise();

        request("template", "velocity", 
            new JsonObject()
            .put("model", envelope)
            .put("filePath", path)
        ).onFailure(e -> {
            p.fail(e);
        }).onSuccess((JsonObject v) -> {
            // Completes with null when the reply has no content field, because getString returns
            // null for a missing key.
            p.complete(v.getString("content"));
        });

        return p.future();
    }

}
