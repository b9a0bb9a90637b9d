/*
 * Deploys FileCloudVerticle in one Vertx, with its store under a JUnit temp directory and a single
 * client "c1" with secret "s1", then drives it through FileCloud. Every call blocks through await,
 * and error returns the message a failed future carried. One test walks a file through write,
 * exist, read, download and a change notice; the other checks the service's error replies.
 */
package ar.gob.drasara.filecloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCloudTest {
	@TempDir
	static Path dir;
	static Vertx vertx;
	static FileCloud fc;

	@BeforeAll
	static void deploy() throws Exception {
		vertx = Vertx.vertx();
		JsonObject setting = new JsonObject().put("storepath", dir.resolve("store").toString()).put("clients",
				new JsonArray().add(new JsonObject().put("client_id", "c1").put("secret", "s1")));
		await(vertx.deployVerticle(new FileCloudVerticle(),
				new DeploymentOptions().setConfig(new JsonObject().put("setting", setting))));
		fc = new FileCloud("s1", vertx);
	}

	@AfterAll
	static void close() throws Exception {
		await(vertx.close());
	}

	static <T> T await(Future<T> f) throws Exception {
		// A failed future surfaces as an ExecutionException, and a future still pending after 10
		// seconds surfaces as a TimeoutException.
		return f.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}

	static String error(Future<?> f) {
		// Unwraps the cause so that the message is the "error" text that FileCloud.request failed
		// with.
		ExecutionException e = assertThrows(ExecutionException.class, () -> await(f));
		return e.getCause().getMessage();
	}

	@Test
	void writeThenExistReadDownloadAndWatch() throws Exception {
		CompletableFuture<String> changed = new CompletableFuture<>();
		// Registered before the write so the change notice for the path cannot arrive unheard.
		fc.watch("a/b.txt", changed::complete);
		assertTrue(fc.isWatch("a/b.txt"));
		byte[] content = "hola".getBytes();
		await(fc.write(content, "a/b.txt"));
		assertTrue(await(fc.exist("a/b.txt")));
		assertArrayEquals(content, await(fc.readAsBuffer("a/b.txt")).getBytes());
		Path local = dir.resolve("local/x/b.txt");
		await(fc.download("a/b.txt", local.toString()));
		assertArrayEquals(content, Files.readAllBytes(local));
		// Checked last, since the notice arrives asynchronously and may come after the other
		// calls.
		assertEquals("a/b.txt", changed.get(10, TimeUnit.SECONDS));
	}

	@Test
	void errorReplies() throws Exception {
		assertEquals("No se encontró ningún cliente con el secret recibido",
				error(new FileCloud("otro", vertx).exist("a.txt")));
		// "../x" would resolve outside the client's own store directory.
		assertEquals("La ruta está fuera del directorio del cliente", error(fc.write("x".getBytes(), "../x")));
		assertTrue(error(fc.readAsBuffer("falta.txt")).contains("falta.txt"));
		// Sent on the raw event bus so the error reply can be inspected as a body; going through
		// FileCloud.request would turn it into a failure. The action "borrar" is not one the
		// service handles.
		JsonObject reply = (JsonObject) await(vertx.eventBus().request("filecloud", new JsonObject(),
				new DeliveryOptions().addHeader("action", "borrar"))).body();
		assertEquals("No se reconoce el action:borrar", reply.getString("error"));
	}
}
