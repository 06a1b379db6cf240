/*
 * Tests MinioFileStorageService against a real S3-protocol server that is started once for the
 * class. Each test gets new bucket names from a counter, so objects and buckets never carry over
 * between tests. The helpers read bucket existence, stored bytes and content types straight
 * through the shared client rather than through the service, so the assertions check what actually
 * reached the server. As the tests show, storageId 1 picks the public bucket and 0 the private
 * one.
 */
package vfcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockMultipartFile;

/** Runs the service against S3Proxy, an in-process in-memory S3 server, with new buckets for each test. */
class MinioFileStorageServiceTest {
    /**
     * Shared by every test and every service instance; startServer sets it, so it must run before
     * any test.
     */
    private static MinioClient client;
    /**
     * Static because JUnit builds a new instance for each test; it counts tests so that bucket
     * names are never reused in the in-memory store, which outlives single tests.
     */
    private static int run;

    private String priv;
    private String pub;
    private MinioFileStorageService service;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which getPort reports later; the key and secret
        // must match the client's credentials or every request is rejected.
        S3Proxy proxy = S3Proxy.builder()
                .blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "key", "secret")
                .endpoint(URI.create("http://127.0.0.1:0")).build();
        proxy.start();
        // start can return before the server accepts connections, so this polls every 10 ms until
        // the state reads STARTED.
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        client = MinioClient.builder().endpoint("http://127.0.0.1:" + proxy.getPort())
                .credentials("key", "secret").build();
    }

    @BeforeEach
    void newBuckets() {
        // The first test gets "priv1" and "pub1", the second "priv2" and "pub2", and so on.
        run++;
        priv = "priv" + run;
        pub = "pub" + run;
        // Nothing here creates the buckets, and the first test asserts that pub does not exist
        // yet, so the constructor must not create them either.
        service = new MinioFileStorageService(client, priv, pub);
    }

    private static boolean exists(String bucket) throws Exception {
        return client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
    }

    private static void make(String bucket) throws Exception {
        client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
    }

    private static byte[] stored(String bucket, String name) throws Exception {
        try (InputStream in = client.getObject(GetObjectArgs.builder().bucket(bucket).object(name).build())) {
            return in.readAllBytes();
        }
    }

    private static String contentType(String bucket, String name) throws Exception {
        return client.statObject(StatObjectArgs.builder().bucket(bucket).object(name).build()).contentType();
    }

    private static MockMultipartFile pdf(byte[] data) {
        // The padded name " a.pdf " becomes "a.pdf" in the expected object "u1-cv-a.pdf", so the
        // service trims it and prefixes username and fileType.
        return new MockMultipartFile("file", " a.pdf ", "application/pdf", data);
    }

    @Test
    void uploadFileCreatesTheBucketThatTheStorageIdPicks() throws Exception {
        byte[] data = {1, 2, 3};
        assertFalse(exists(pub));
        // In the first test this expects "/pub1/u1-cv-a.pdf": a leading slash, the bucket, then
        // the object name.
        assertEquals("/" + pub + "/u1-cv-a.pdf", service.uploadFile(pdf(data), "cv", "u1", 1));
        assertArrayEquals(data, stored(pub, "u1-cv-a.pdf"));
        assertEquals("application/pdf", contentType(pub, "u1-cv-a.pdf"));
        // Uploading to the public bucket must leave the private one uncreated.
        assertFalse(exists(priv));
        // A one-element array lets the anonymous stream set the flag from inside the inner class.
        boolean[] closed = {false};
        MockMultipartFile file = new MockMultipartFile("file", " a.pdf ", "application/pdf", data) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(data) {
                    @Override
                    public void close() {
                        closed[0] = true;
                    }
                };
            }
        };
        assertEquals("/" + priv + "/u1-cv-a.pdf", service.uploadFile(file, "cv", "u1", 0));
        assertArrayEquals(data, stored(priv, "u1-cv-a.pdf"));
        // Proves that uploadFile closes the stream it takes from the upload.
        assertTrue(closed[0]);
    }

    @Test
    void loadFileAndLoadAsStreamReadTheBucketThatTheStorageIdPicks() throws Exception {
        // The same object name goes to both buckets with different lengths, so a length of 1 or 2
        // shows which bucket was read.
        service.uploadFile(pdf(new byte[] {1}), "cv", "u1", 1);
        service.uploadFile(pdf(new byte[] {2, 2}), "cv", "u1", 0);
        assertEquals(1, service.loadFile("u1-cv-a.pdf", 1).getInputStream().readAllBytes().length);
        assertEquals(2, service.loadFile("u1-cv-a.pdf", 0).getInputStream().readAllBytes().length);
        assertEquals(1, service.loadAsStream("u1-cv-a.pdf", 1).readAllBytes().length);
        assertEquals(2, service.loadAsStream("u1-cv-a.pdf", 0).readAllBytes().length);
    }

    @Test
    void presignedUrlDownloadsTheObjectByItsWholeName() throws Exception {
        byte[] data = {4, 5, 6};
        // uploadBytes does not create buckets, so the bucket is made first.
        make(pub);
        service.uploadBytes(data, "a/b.pdf", "application/pdf", 1);
        // The object name "a/b.pdf" holds a slash, so the service must treat everything after the
        // bucket as the name. The URL is opened without credentials, so it must carry its own
        // authorization.
        try (InputStream in = URI.create(service.getActualPath("/" + pub + "/a/b.pdf")).toURL().openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void workbookBytesAreStoredAndReadBackAsTheSameWorkbook() throws Exception {
        make(priv);
        HSSFWorkbook workbook = new HSSFWorkbook();
        workbook.createSheet("s").createRow(0).createCell(0).setCellValue("cell");
        // The stream returned holds exactly the bytes that were stored; 7L is the user id
        // argument.
        byte[] bytes = service.createHSSFWorkBook(workbook, "r.xls", 7L, 0).toByteArray();
        assertArrayEquals(bytes, stored(priv, "r.xls"));
        // Parsing the bytes again checks that they form a readable workbook, not only that both
        // copies match.
        HSSFWorkbook read = new HSSFWorkbook(new ByteArrayInputStream(bytes));
        assertEquals("cell", read.getSheet("s").getRow(0).getCell(0).getStringCellValue());
    }

    @Test
    void uploadBytesStoresTheGivenBytesAndType() throws Exception {
        byte[] data = "note".getBytes();
        make(priv);
        service.uploadBytes(data, "n.txt", "text/plain", 0);
        assertArrayEquals(data, stored(priv, "n.txt"));
        assertEquals("text/plain", contentType(priv, "n.txt"));
    }

    @Test
    void failuresReachTheCallerAsGenericMessages() throws Exception {
        make(pub);
        // Each call maps any failure to its own fixed message, whatever the server's cause.
        assertFails("File not found", () -> service.loadFile("missing", 1));
        assertFails("Unable to read file", () -> service.loadAsStream("missing", 1));
        // Only uploadFile creates a missing bucket.
        assertFails("Failed to upload file", () -> service.uploadBytes(new byte[1], "n", "text/plain", 0));
        // The private bucket was never made, so both private calls fail, and the next line checks
        // that neither created it.
        assertFails("Excel upload failed", () -> service.createHSSFWorkBook(new HSSFWorkbook(), "r.xls", 1L, 0));
        assertFalse(exists(priv));
        // Bucket names may not contain uppercase letters or underscores, so even uploadFile's
        // bucket creation fails.
        MinioFileStorageService badBucket = new MinioFileStorageService(client, "Not_A_Bucket", pub);
        assertFails("File upload failed", () -> badBucket.uploadFile(pdf(new byte[1]), "cv", "u1", 0));
    }

    private static void assertFails(String message, Executable call) {
        // assertThrows accepts RuntimeException or any subclass; only the message is compared.
        assertEquals(message, assertThrows(RuntimeException.class, call).getMessage());
    }
}
