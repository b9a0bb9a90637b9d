/*
 * Sends each operation as a request to the event-bus address "filecloud", with an "action" header
 * and a body that carries the client's secret and the target path. request turns a JsonObject
 * reply that holds an "error" key into a failed future; exist, write and readAsBuffer then map the
 * reply to their own result type. download builds on readAsBuffer and stores the bytes on local
 * disk. watch listens on an address derived from the secret, and records the path so that isWatch
 * can report it.
 */
package ar.gob.drasara.filecloud;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.file.CopyOptions;
import io.vertx.core.json.JsonObject;

import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Client of the FileCloud service: each call is a request to address "filecloud" on behalf of the
 * client identified by its secret.
 */
public class FileCloud {
	private String secret;
	private Vertx vertx;
	private Set<String> watched = new HashSet<>();

	public FileCloud(String secret, Vertx vertx) {
		this.secret = secret;
		this.vertx = vertx;
	}

	/**
	 * The caller's body is changed in place by the puts. Replies that are not a JsonObject, such
	 * as the raw bytes of a read, pass through unchanged, which is why readAsBuffer casts to
	 * byte[].
	 */
	private Future<Object> request(String action, String path, JsonObject body) {
		return vertx.eventBus()
				.request("filecloud", body.put("secret", secret).put("path", path),
						new DeliveryOptions().addHeader("action", action))
				.compose(m -> m.body() instanceof JsonObject && ((JsonObject) m.body()).containsKey("error")
						? Future.failedFuture(((JsonObject) m.body()).getString("error"))
						: Future.succeededFuture(m.body()));
	}

	public Future<Boolean> exist(String path) {
		return request("exist", path, new JsonObject()).map(r -> ((JsonObject) r).getBoolean("exist"));
	}

	public Future<Void> write(byte[] content, String path) {
		return request("write", path, new JsonObject().put("content", content)).mapEmpty();
	}

	public Future<Buffer> readAsBuffer(String path) {
		return request("read", path, new JsonObject()).map(r -> Buffer.buffer((byte[]) r));
	}

	/**
	 * The file is written beside localFile and moved over it, so a reader never sees it half
	 * written.
	 */
	public Future<Void> download(String path, String localFile) {
		// toAbsolutePath gives a bare name like "b.txt" a parent directory, which is then created
		// and used for the temp file.
		String dir = Paths.get(localFile).toAbsolutePath().getParent().toString();
		// mkdirs must finish before createTempFile, because the temp file is placed in that
		// directory; keeping it beside the target lets the atomic move stay within one filesystem.
		return readAsBuffer(path).compose(content -> vertx.fileSystem().mkdirs(dir)
				.compose(v -> vertx.fileSystem().createTempFile(dir, "download", ".tmp", (String) null))
				.compose(tmp -> vertx.fileSystem().writeFile(tmp, content).compose(v -> vertx.fileSystem()
						.move(tmp, localFile, new CopyOptions().setReplaceExisting(true).setAtomicMove(true)))));
	}

	public void watch(String path, Handler<String> handler) {
		// Only records the path; isWatch reports that watch was called for it.
		watched.add(path);
		// Each call registers its own consumer, and it fires only for messages whose body equals
		// this path.
		vertx.eventBus().<String>consumer("filecloud." + secret + ".changed", m -> {
			if (path.equals(m.body())) {
				handler.handle(path);
			}
		});
	}

	public boolean isWatch(String path) {
		return watched.contains(path);
	}
}
