/*
 * Serves file exist, read and write requests that arrive as event-bus messages, choosing the
 * operation from the "action" header. Each operation finds the caller by the "secret" field in the
 * shared client map filled by FileCloudVerticle. It then confines the requested "path" to that
 * client's own folder under the configured store path before touching the disk. Replies are JSON
 * objects with "exist", "ok" or "error", except a successful read, which replies with the raw file
 * bytes. A successful write also publishes the written path to that client's listeners.
 */
package ar.gob.drasara.filecloud;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileCloudHandler extends GenericHandler implements Handler<Message<JsonObject>> {
	protected static final Logger logger = LoggerFactory.getLogger(FileCloudHandler.class);
	private Vertx vertx;
	private JsonObject setting;

	/**
	 * The default store path is put into the caller's setting object itself, so the verticle's
	 * copy sees it too; resolveClientPath relies on this key being present.
	 */
	public FileCloudHandler(Vertx vertx, JsonObject setting) {
		this.vertx = vertx;
		this.setting = setting;
		if (!setting.containsKey("storepath")) {
			setting.put("storepath", "store/");
		}
		logger.info("filecloud setting:");
		logger.info(setting.encodePrettily());
	}

	@Override
	public void handle(Message<JsonObject> e) {
		// A missing "action" header is switched on as "null" and answered as an unknown action.
		String action = e.headers().get("action");
		switch (String.valueOf(action)) {
		case "write":
			write(e);
			break;
		case "read":
			read(e);
			break;
		case "exist":
			exist(e);
			break;
		default:
			e.reply(new JsonObject().put("error", "No se reconoce el action:" + e.headers().get("action")));
		}
	}

	/**
	 * A path outside the client folder gets an error reply rather than "exist": false.
	 */
	public void exist(Message<JsonObject> e) {
		JsonObject msg = e.body();
		if (FileCloudVerticle.clients_secret.containsKey(msg.getString("secret"))) {
			JsonObject client = FileCloudVerticle.clients_secret.get(msg.getString("secret"));
			String client_id = client.getString("client_id");
			Path path = resolveClientPath(client_id, msg.getString("path"));
			if (path == null) {
				e.reply(new JsonObject().put("error", "La ruta está fuera del directorio del cliente"));
				return;
			}
			try {
				e.reply(new JsonObject().put("exist", path.toFile().exists()));
			} catch (Exception ee) {
				e.reply(new JsonObject().put("error", ee.getMessage()));
			}
		} else {
			e.reply(new JsonObject().put("error", "No se encontró ningún cliente con el secret recibido"));
		}
	}

	public void write(Message<JsonObject> e) {
		JsonObject msg = e.body();
		if (FileCloudVerticle.clients_secret.containsKey(msg.getString("secret"))) {
			JsonObject client = FileCloudVerticle.clients_secret.get(msg.getString("secret"));
			String client_id = client.getString("client_id");
			Path path = resolveClientPath(client_id, msg.getString("path"));
			if (path == null) {
				replyEx(e, "La ruta está fuera del directorio del cliente");
				return;
			}
			loggerInfo(client, "Escribiendo:" + path.toAbsolutePath().toString());
			try {
				// Parent folders must exist before the asynchronous write, or writing into a new
				// subfolder fails; an error here ends the request with a stack-trace reply.
				Files.createDirectories(path.getParent());
			} catch (Exception ee) {
				replyEx(e, ee);
				return;
			}
			byte[] binary = msg.getBinary("content");
			vertx.fileSystem().writeFile(path.toString(), Buffer.buffer(binary), ar -> {
				if (ar.succeeded()) {
					// The reply goes first, then the "filecloud.<secret>.changed" address receives
					// the relative path exactly as the client sent it, not the resolved one.
					e.reply(new JsonObject().put("ok", ""));
					// notify listeners of this client that the file changed
					vertx.eventBus().publish("filecloud." + msg.getString("secret") + ".changed",
							msg.getString("path"));
				} else {
					replyEx(e, ar.cause());
				}
			});
		} else {
			replyEx(e, "No se encontró ningún cliente con el secret recibido");
		}
	}

	public void read(Message<JsonObject> e) {
		JsonObject msg = e.body();
		if (FileCloudVerticle.clients_secret.containsKey(msg.getString("secret"))) {
			JsonObject client = FileCloudVerticle.clients_secret.get(msg.getString("secret"));
			String client_id = client.getString("client_id");
			Path resolved = resolveClientPath(client_id, msg.getString("path"));
			if (resolved == null) {
				e.reply(new JsonObject().put("error", "La ruta está fuera del directorio del cliente"));
				return;
			}
			String path = resolved.toString();
			loggerInfo(client, "Leyendo:" + path);

			vertx.fileSystem().readFile(path, ar -> {
				if (ar.succeeded()) {
					// On success the reply body is a plain byte array, not a JsonObject, so
					// callers tell it from an error by its type.
					e.reply(ar.result().getBytes());
				} else {
					e.reply(new JsonObject().put("error", ar.cause().getMessage()));
				}
			});

		} else {
			replyEx(e, "No se encontró ningun cliente con el secret recibido");
		}

	}

	/**
	 * Joins store path, client id and relative path, and rejects the result when its normalized
	 * absolute form leaves the client base. For storepath "store/", client "a" and "../b/x", the
	 * normalized path ends in store/b/x, which does not start with store/a, so null is returned.
	 * Path.startsWith compares whole name elements, so store/ab also counts as outside store/a.
	 * The unnormalized path is what gets returned.
	 */
	private Path resolveClientPath(String client_id, String relative) {
		Path base = Paths.get(setting.getString("storepath"), client_id).toAbsolutePath().normalize();
		Path path = Paths.get(setting.getString("storepath"), client_id, relative);
		if (!path.toAbsolutePath().normalize().startsWith(base)) {
			return null;
		}
		return path;
	}

	public void loggerInfo(JsonObject client, String sms) {
		logger.info("FileCloudVerticle | client_id:" + client.getString("client_id") + " | " + sms);
	}
}
