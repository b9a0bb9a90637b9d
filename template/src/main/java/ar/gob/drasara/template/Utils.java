/*
 * Fetches a URL's body as bytes over HTTP GET, logging the download on behalf of the client.
 */
package ar.gob.drasara.template;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.json.JsonObject;

public class Utils {

	/**
	 * GETs the url for the client; an answer other than 200 fails.
	 */
	public static Future<byte[]> download(JsonObject client, String url, Vertx vertx) {
		VelocityVerticle.loggerInfo(client, "Descargando:" + url);
		// A fresh client per call; onComplete closes it on both success and failure.
		HttpClient http = vertx.createHttpClient();
		return http.request(new RequestOptions().setMethod(HttpMethod.GET).setAbsoluteURI(url))
				.compose(req -> req.send())
				.compose((HttpClientResponse res) -> res.statusCode() == 200 ? res.body()
						: Future.failedFuture("HTTP " + res.statusCode()))
				.map(body -> body.getBytes())
				.onComplete(r -> http.close());
	}
}
