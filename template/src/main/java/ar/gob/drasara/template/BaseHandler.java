/*
 * Replies to an event-bus message with an error JSON when a failure arrives, using the fixed
 * response text if one was given, otherwise the throwable's message.
 */
package ar.gob.drasara.template;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public class BaseHandler implements Handler<Throwable> {

	Message msg;

	String response;

	public BaseHandler(Message msg) {
		this.msg = msg;
	}

	public BaseHandler(Message msg, String response) {
		this.msg = msg;
		this.response = response;
	}

	@Override
	public void handle(Throwable e) {
		if (response == null) {
			msg.reply(new JsonObject().put("error", e.getMessage()));
		} else {
			msg.reply(new JsonObject().put("error", response));
		}
	}

}
