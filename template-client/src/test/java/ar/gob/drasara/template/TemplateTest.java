/*
 * Setup runs in a fixed order: an HTTP server on a free port, FileCloud with client
 * "template"/"tsecret", a template.json that points the template service at that secret and that
 * server, and then VelocityVerticle. whenKnown then polls until client "test" is accepted. The
 * tests check rendering from the web repository, rendering after an overwrite, the error texts,
 * and that writing a new setting.json admits a new client.
 */
package ar.gob.drasara.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ar.gob.drasara.filecloud.FileCloud;
import ar.gob.drasara.filecloud.FileCloudVerticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileCloud and the template service in one Vertx, used through Template as the sample uses it;
 * the web template repository is a small HTTP server on 127.0.0.1.
 */
class TemplateTest {
	/**
	 * The only failure whenKnown takes to mean "not loaded yet"; any other failure ends the poll
	 * at once.
	 */
	static final String NO_CLIENT = "No se encontró ningún cliente con el secret recibido";
	@TempDir
	static Path dir;
	static Vertx vertx;
	static String web;

	@BeforeAll
	static void deploy() throws Exception {
		vertx = Vertx.vertx();
		// Serves /default.vm only; every other path gets 404, which the falta.vm case relies on.
		HttpServer server = await(vertx.createHttpServer().requestHandler(req -> {
			if (req.path().equals("/default.vm")) {
				req.response().end("Hola $persona.nombre");
			} else {
				req.response().setStatusCode(404).end();
			}
		}).listen(0, "127.0.0.1"));
		// Listening on port 0 picks a free port, read back with actualPort; the trailing slash
		// lets template names be appended directly.
		web = "http://127.0.0.1:" + server.actualPort() + "/";
		JsonObject setting = new JsonObject().put("storepath", dir.resolve("store").toString()).put("clients",
				new JsonArray().add(new JsonObject().put("client_id", "template").put("secret", "tsecret")));
		await(vertx.deployVerticle(new FileCloudVerticle(),
				new DeploymentOptions().setConfig(new JsonObject().put("setting", setting))));
		// The template service's own config: the FileCloud secret it uses and the base URL of the
		// web templates.
		Path config = Files.writeString(dir.resolve("template.json"), new JsonObject()
				.put("filecloud", new JsonObject().put("secret", "tsecret")).put("webResources", web).encode());
		await(vertx.deployVerticle(new VelocityVerticle(config.toString())));
		// the default setting.json (client "test") is loaded once FileCloud reports it written
		whenKnown(() -> new Template("test", vertx).write("x".getBytes(), "x.vm"));
	}

	@AfterAll
	static void close() throws Exception {
		await(vertx.close());
	}

	static <T> T await(Future<T> f) throws Exception {
		return f.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}

	static String error(Future<?> f) {
		return assertThrows(ExecutionException.class, () -> await(f)).getCause().getMessage();
	}

	/**
	 * Retries up to 100 times with a 100 ms pause, so about 10 seconds of waiting on top of each
	 * call's own timeout.
	 */
	static void whenKnown(Supplier<Future<?>> call) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				await(call.get());
				return;
			} catch (ExecutionException e) {
				if (!NO_CLIENT.equals(e.getCause().getMessage())) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Reached only when every attempt failed with NO_CLIENT.
		throw new AssertionError("the client was not loaded");
	}

	@Test
	void rendersFromTheWebRepositoryWithANestedModel() throws Exception {
		Template template = new Template("test", vertx);
		JsonObject model = new JsonObject().put("persona", new JsonObject().put("nombre", "Ana"));
		// default.vm is never written by the test, so it is fetched from the web server, and the
		// nested map renders $persona.nombre as "Ana".
		assertEquals("Hola Ana", await(template.velocity("default.vm", model)));
		// After rendering, the unrendered text is stored in FileCloud under "test/default.vm",
		// readable with the template service's secret.
		assertEquals("Hola $persona.nombre",
				await(new FileCloud("tsecret", vertx).readAsBuffer("test/default.vm")).toString());
	}

	@Test
	void writeThenRenderGivesTheNewContent() throws Exception {
		Template template = new Template("test", vertx);
		await(template.write("uno".getBytes(), "propio.vm"));
		assertEquals("uno", await(template.velocity("propio.vm", new JsonObject())));
		await(template.write("dos".getBytes(), "propio.vm"));
		// Rendering "dos" after the second write shows that the earlier content of propio.vm is
		// not reused.
		assertEquals("dos", await(template.velocity("propio.vm", new JsonObject())));
	}

	@Test
	void errorReplies() {
		assertEquals(NO_CLIENT, error(new Template("otro", vertx).velocity("default.vm", new JsonObject())));
		Template template = new Template("test", vertx);
		// The rejected path is reported with a leading slash, as "/../x.vm".
		assertEquals("Ruta no válida: /../x.vm", error(template.velocity("../x.vm", new JsonObject())));
		assertEquals("Ruta no válida: /../x.vm", error(template.write("x".getBytes(), "../x.vm")));
		// The 404 for falta.vm is reported with the full URL built from web.
		assertEquals("Error al descargar el archivo: " + web + "falta.vm",
				error(template.velocity("falta.vm", new JsonObject())));
	}

	@Test
	void aChangedSettingLetsANewClientIn() throws Exception {
		// The client list in the new setting holds both "test" and "nuevo".
		JsonObject setting = new JsonObject().put("clients", new JsonArray()
				.add(new JsonObject().put("client_id", "test").put("secret", "test"))
				.add(new JsonObject().put("client_id", "nuevo").put("secret", "nuevo")));
		// Written as setting.json through the template service's own FileCloud client.
		await(new FileCloud("tsecret", vertx).write(setting.encode().getBytes(), "setting.json"));
		// Polled because the new setting takes effect asynchronously; "nuevo" fails with NO_CLIENT
		// until then.
		whenKnown(() -> new Template("nuevo", vertx).write("hola".getBytes(), "a.vm"));
		assertEquals("hola", await(new Template("nuevo", vertx).velocity("a.vm", new JsonObject())));
	}
}
