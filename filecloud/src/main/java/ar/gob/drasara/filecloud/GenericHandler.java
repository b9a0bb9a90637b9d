/*
 * Helpers that answer an event-bus message with a JSON body wrapping either a response or an
 * error.
 */
package ar.gob.drasara.filecloud;

import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GenericHandler {
	
	public void reply(Message<JsonObject> msg,Object obj){
		msg.reply(new JsonObject().put("response",obj));
	}
	public void replyEx(Message<JsonObject> msg,String error){
		msg.reply(new JsonObject().put("error",error));
	}
	/**
	 * Adds the full stack trace as "errorDetail" beside the exception message.
	 */
	public void replyEx(Message<JsonObject> msg,Throwable th){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		th.printStackTrace(pw);
		msg.reply(new JsonObject().put("error", th.getMessage()).put("errorDetail", sw.toString()));
	}
}
