/*
 * Checks PDF keywords being turned into tags when a node is created, AlfrescoAPI.readPDF building
 * the tag JSON, and two web scripts on port 8080: one counts users who hold a ticket and the other
 * echoes its user and path parameters.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeywordsAndWebScriptsTest extends HostTestBase {

	static final String SERVICE = "http://localhost:8080/alfresco/service";
	final HttpClient http = HttpClient.newHttpClient();

	@Test
	void pdfKeywordsBecomeTagsOfTheNewDocument() throws Exception {
		// The node is created as cm:content rather than mikdoc:mik_doc and is still tagged, while
		// the mik_doc without keywords gets no tags.
		NodeRef tagged = node("msr", "documentLibrary", "k.pdf", "cm:content", pdf("alpha; beta"));
		NodeRef plain = node("qcs", "documentLibrary", "p.pdf", "mikdoc:mik_doc", pdf(null));

		assertEquals(Set.of("alpha", "beta"), repo.getTags(tagged));
		assertEquals(Set.of(), repo.getTags(plain));
		// The scratch keywords file named after the node must be gone once creation finishes.
		assertEquals(false, Files.exists(Path.of("/tmp/jalradex-keywords/" + tagged.getId() + ".txt")));
	}

	@Test
	void readPDFBuildsTheTagJson(@TempDir Path dir) throws Exception {
		AlfrescoAPI api = new AlfrescoAPI();
		Path several = Files.write(dir.resolve("several.pdf"), pdf("a; b;c;"));
		Path quoted = Files.write(dir.resolve("quoted.pdf"), pdf("say \"hi\"; back\\slash"));
		Path none = Files.write(dir.resolve("none.pdf"), pdf(null));

		// Keywords are split on semicolons, trimmed, and empty pieces are dropped, so "a; b;c;"
		// gives a, b and c.
		assertEquals("[{\"tag\":\"a\"},{\"tag\":\"b\"},{\"tag\":\"c\"}]", api.readPDF(several.toString()));
		// Quotes and backslashes inside a tag are escaped in the JSON.
		assertEquals("[{\"tag\":\"say \\\"hi\\\"\"},{\"tag\":\"back\\\\slash\"}]", api.readPDF(quoted.toString()));
		// A PDF without keywords gives an empty string rather than an empty array.
		assertEquals("", api.readPDF(none.toString()));
	}

	@Test
	void activeUsersCountsTheUsersWithATicket() throws Exception {
		assertEquals("{\"users\": 0}", get("/jalradex/activeusers").trim());
		// Two logins by the same user count once, giving a count of 1.
		new AlfrescoAPI().login("http://localhost:8080", "admin", "admin");
		new AlfrescoAPI().login("http://localhost:8080", "admin", "admin");
		assertEquals("{\"users\": 1}", get("/jalradex/activeusers").trim());
	}

	@Test
	void userAcknowledgementEchoesUserAndPathOnGetAndPost() throws Exception {
		String got = get("/jalradex/useracknowledgement?user=jdoe&path=%2Fmsr%2Fa%20b.pdf");
		assertEquals(List.of("jdoe", "/msr/a b.pdf"), List.of(json(got, "user"), json(got, "path")));
		HttpRequest post = HttpRequest.newBuilder(URI.create(SERVICE + "/jalradex/useracknowledgement"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("user=amy&path=%2Fqcs%2Fq.pdf")).build();
		HttpResponse<String> response = http.send(post, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertEquals(List.of("amy", "/qcs/q.pdf"), List.of(json(response.body(), "user"), json(response.body(), "path")));
	}

	String get(String path) throws Exception {
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(SERVICE + path)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	static String json(String body, String key) {
		return new org.json.JSONObject(body).getString(key);
	}
}
