/*
 * Serves the "template" event-bus address: the "velocity" action renders a template with a JSON
 * model, and the "write" action stores a client's template file. Callers are authenticated by the
 * secret in the body, looked up in a client map loaded from setting.json in FileCloud and reloaded
 * whenever that file changes. A template is looked up under templates/<client_id>/ in the local
 * cache, then in FileCloud, then at the web resource base, and a copy fetched from elsewhere is
 * cached locally before rendering. Until setting.json has been read the client map is empty, so
 * every request gets the unknown-secret error.
 */
package ar.gob.drasara.template;

import ar.gob.drasara.filecloud.FileCloud;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityVerticle extends AbstractVerticle implements Handler<Message<JsonObject>> {

	private static final String WEB_RESOURCES = "https://git.templates-repo.example/desarrollo/templates/raw/master/";

	private static final String TEMPLATES_LOCAL_PATH = "templates/";

	protected static final Logger logger = LoggerFactory.getLogger(VelocityVerticle.class);

	protected EventBus eb;

	/**
	 * Keyed by secret, so if two clients share a secret the later entry in setting.json wins.
	 */
	public Map<String, JsonObject> clients = new HashMap<>();

	public FileCloud fc;

	/**
	 * Replaced by the config's "webResources" value when present.
	 */
	private String webResources = WEB_RESOURCES;

	public String configfile = "template.json";

	public VelocityVerticle() {
	}

	public VelocityVerticle(String configfile) {
		this.configfile = configfile;
	}

	@Override
	public void start() {
		eb = vertx.eventBus();
		String address = "template";
		logger.info("Starting template.velocity - address : template");

		vertx.eventBus().consumer(address, this);

		vertx.fileSystem().readFile(configfile, r -> {
			if (r.succeeded()) {
				JsonObject config = r.result().toJsonObject();
				JsonObject filecloud = config.getJsonObject("filecloud");
				webResources = config.getString("webResources", WEB_RESOURCES);

				fc = new FileCloud(filecloud.getString("secret"), vertx);

				// When setting.json is missing, a file with a single client is written so that
				// later reads have something to load.
				fc.exist("setting.json").onSuccess(exists -> {
					if (exists) {
						initSetting();
					} else {
						try {
							fc.write(new JsonObject()
									.put("clients", new JsonArray()
											.add(new JsonObject().put("client_id", "test").put("secret", "test")))
									.encodePrettily().getBytes(), "setting.json");
						} catch (Exception e) {
						}
					}
				});

				fc.watch("setting.json", event -> {
					logger.info("initsetting por watch de filecloud");
					initSetting();
				});
			}
		});

		// Clears the local template cache at startup, so templates are fetched again from
		// FileCloud or the web.
		vertx.fileSystem().deleteRecursive(TEMPLATES_LOCAL_PATH, true, result -> {
		});
	}

	private void initSetting() {
		fc.readAsBuffer("setting.json").onSuccess(content -> {
			// A new map is built instead of clearing the old one, so a client removed from
			// setting.json loses access on reload.
			clients = new HashMap<>();
			JsonArray clientList = content.toJsonObject().getJsonArray("clients");
			for (int i = 0; i < clientList.size(); i++) {
				JsonObject client = clientList.getJsonObject(i);
				clients.put(client.getString("secret"), client);
			}
		});
	}

	@Override
	public void handle(Message<JsonObject> e) {
		// Messages without a known "action" header are answered with an error.
		switch (String.valueOf(e.headers().get("action"))) {
		case "velocity":
			velocity(e);
			break;
		case "write":
			write(e);
			break;
		default:
			e.reply(new JsonObject().put("error", "No se reconoce el action:" + e.headers().get("action")));
		}
	}

	private void velocity(Message<JsonObject> e) {
		try {
			JsonObject json = e.body();
			String filePath = json.getString("filePath");
			// isInsideClient drops the first character of the path, so this step guarantees that
			// the character is a slash.
			filePath = filePath.startsWith("/") ? filePath : "/" + filePath;
			String secret = json.getString("secret");
			if (clients.containsKey(secret)) {
				String client_id = clients.get(secret).getString("client_id");
				if (!isInsideClient(client_id, filePath)) {
					e.reply(new JsonObject().put("error", "Ruta no válida: " + filePath));
					return;
				}
				// For filePath "/mail/welcome.vm" and client "acme", file is "welcome.vm", path is
				// "acme/mail/" and pathAndFile is "acme/mail/welcome.vm".
				String file = filePath.substring(filePath.lastIndexOf("/") + 1);
				String path = client_id + filePath.substring(0, filePath.lastIndexOf("/") + 1);
				JsonObject client = clients.get(secret);
				String pathAndFile = path + file;

				// A file already in the cache is rendered without any remote call.
				if (Files.exists(Paths.get(TEMPLATES_LOCAL_PATH, path, file))) {
					velocityGen(client, e, path, file);
				} else {
					loggerInfo(client, "Verificando si existe en FileCloud:" + pathAndFile);
					fc.exist(pathAndFile).onFailure(new BaseHandler(e)).onSuccess(exists -> {
						if (exists) {
							loggerInfo(client, "Descargando de FileCloud:" + pathAndFile);
							fc.download(pathAndFile, Paths.get(TEMPLATES_LOCAL_PATH, pathAndFile).toString())
									.onSuccess(result -> {
										velocityGen(client, e, path, file);
									}).onFailure(new BaseHandler(e,
											"Error al descargar archivo de filecloud " + path + file));
						} else {
							// Only the bare file name is appended to the web base, so the
							// request's subdirectories do not affect the web lookup.
							Utils.download(client, webResources + file, vertx).onSuccess(content -> {
								try {
									loggerInfo(client, "Guardando localmente:" + pathAndFile);
									// Creates the missing directories so the following write does
									// not fail on a first fetch.
									Files.createDirectories(Paths.get(TEMPLATES_LOCAL_PATH, path));
									Files.write(Paths.get(TEMPLATES_LOCAL_PATH, pathAndFile), content);
									loggerInfo(client, "Subiendo a FileCloud:" + pathAndFile);
									fc.write(content, pathAndFile).onSuccess(result -> {
										velocityGen(client, e, path, file);
									}).onFailure(new BaseHandler(e));
								} catch (Exception ee) {
									e.reply(new JsonObject().put("error", "Error : " + ee.getMessage()));

								}
							}).onFailure(new BaseHandler(e,
									"Error al descargar el archivo: " + webResources + file));
						}
					});
				}
			} else {
				e.reply(new JsonObject().put("error", "No se encontró ningún cliente con el secret recibido"));
			}
		} catch (Exception ex) {
			// Catches synchronous errors such as a missing filePath; String.valueOf turns a null
			// message into "null".
			e.reply(new JsonObject().put("error", String.valueOf(ex.getMessage())));
		}
	}

	private void velocityGen(JsonObject client, Message<JsonObject> e, String path, String file) {
		try {
			loggerInfo(client, "Generando:" + path + file);

			// One watch per template path re-downloads the cached copy when FileCloud changes;
			// without it, edits would never reach the cache.
			if (!fc.isWatch(path + file)) {
				fc.watch(path + file, changedPath -> {

					System.out.println("changed " + changedPath);
					// TODO debería controlar el onSucess...
					fc.download(changedPath, Paths.get(TEMPLATES_LOCAL_PATH, changedPath).toString());
				});
			}
			JsonObject json = e.body();
			Properties properties = new Properties();
			properties.setProperty("ISO-8859-1", "UTF-8");
			properties.setProperty("input.encoding", "UTF-8");
			properties.setProperty("output.encoding", "UTF-8");
			// A new engine is built for each render with its file loader rooted at the template's
			// own directory, which is why getTemplate needs only the file name.
			VelocityEngine ve = new VelocityEngine(properties);

			// templates/ -> Template las carga de ahi
			ve.setProperty("file.resource.loader.path", TEMPLATES_LOCAL_PATH + path);
			ve.init();
			Template template = ve.getTemplate(file, "UTF-8");
			JsonObject modelJson = json.getJsonObject("model", new JsonObject());
			Map<String, Object> data = new HashMap<>();

			// Nested objects in the model are wrapped in DataJsonParser; all other values go into
			// the context unchanged.
			modelJson.forEach(t -> {
				if (t.getValue() instanceof JsonObject) {
					data.put(t.getKey(), new DataJsonParser((JsonObject) t.getValue()));
				} else {
					data.put(t.getKey(), t.getValue());
				}
			});

			VelocityContext context = new VelocityContext(data);
			StringWriter sw = new StringWriter();
			template.merge(context, sw);
			e.reply(new JsonObject().put("content", sw.toString()));
		} catch (Exception ee) {
			e.reply(new JsonObject().put("error", ee.getMessage()));
		}
	}

	/**
	 * Expects "secret", "path" and base64 "content" in the body, and writes to <client_id><path>
	 * in FileCloud.
	 */
	private void write(Message<JsonObject> e) {
		try {
			JsonObject json = e.body();

			String secret = json.getString("secret");
			if (clients.containsKey(secret)) {

				String path = json.getString("path");
				path = path.startsWith("/") ? path : "/" + path;
				byte[] content = json.getBinary("content");
				String client_id = clients.get(secret).getString("client_id");
				if (!isInsideClient(client_id, path)) {
					e.reply(new JsonObject().put("error", "Ruta no válida: " + path));
					return;
				}

				String pathAndFile = client_id + path;
				// The cached copy is refreshed before replying, so the next render uses the new
				// content.
				fc.write(content, pathAndFile)
						.compose(v -> fc.download(pathAndFile, Paths.get(TEMPLATES_LOCAL_PATH, pathAndFile).toString()))
						.onSuccess(result -> e.reply(new JsonObject().put("sms", "Se escribio el archivo")))
						.onFailure(err -> e.reply(new JsonObject().put("error", String.valueOf(err.getMessage()))));
			} else {
				e.reply(new JsonObject().put("error", "No se encontró ningún cliente con el secret recibido"));
			}
		} catch (Exception ex) {
			logger.error("error", ex);
			e.reply(new JsonObject().put("error", String.valueOf(ex.getMessage())));
		}
	}

	/**
	 * Rejects paths that escape or equal the client folder: for client "acme", "/a/../b.vm" gives
	 * acme/b.vm (true), "/../x.vm" gives x.vm (false), and "/" gives acme itself (false).
	 */
	private static boolean isInsideClient(String clientId, String relativePath) {
		Path base = Paths.get(clientId).normalize();
		Path target = base.resolve(relativePath.substring(1)).normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Prefixes each log line with the client_id so the log can be filtered per client.
	 */
	public static void loggerInfo(JsonObject client, String sms) {
		logger.info("VelocityVerticle | client_id:" + client.getString("client_id") + " | " + sms);
	}
}
