package ar.gob.drasara.msbase;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

/**
 * Base of the service clients: sends requests on the event bus on behalf of the client whose
 * secret is the token.
 */
public class BaseServ {
	protected String token;
	protected Vertx vertx;

	public BaseServ(String token, Vertx vertx) {
		this.token = token;
		this.vertx = vertx;
	}

	/**
	 * Fails with the reply's "error" when it has one, else completes with the reply.
	 */
	public Future<JsonObject> request(String address, String action, JsonObject body) {
		// Adds "secret" to the given body. Unlike FileCloud.request, the reply is read as a
		// JsonObject, so a bare byte reply does not fit here.
		return vertx.eventBus()
				.<JsonObject>request(address, body.put("secret", token), new DeliveryOptions().addHeader("action", action))
				.compose(m -> m.body().containsKey("error") ? Future.failedFuture(m.body().getString("error"))
						: Future.succeededFuture(m.body()));
	}
}
