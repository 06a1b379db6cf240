/*
 * Command-line walk-through that uploads a local file, reads it back, prints its URL, then stores
 * and reads a text note and writes a one-row workbook, all in the bucket the storageId picks. Each
 * step reuses the path or object name that the upload returned.
 */
package vfcp;

import io.minio.MinioClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Runs every public call of MinioFileStorageService against the server that the system properties
 * minio.endpoint, minio.accessKey and minio.secretKey name (by default the S3Proxy stand-in in
 * stubs/s3proxy.conf). Arguments: file fileType username storageId.
 */
public class StorageExample {
    public static void main(String[] args) throws Exception {
        // Each property falls back to the default given here when it is not set.
        MinioClient client = MinioClient.builder()
                .endpoint(System.getProperty("minio.endpoint", "http://127.0.0.1:9000"))
                .credentials(System.getProperty("minio.accessKey", "minioadmin"),
                        System.getProperty("minio.secretKey", "minioadmin"))
                .build();
        MinioFileStorageService service = new MinioFileStorageService(client, "private-files", "public-files");
        // Fewer than four arguments throw ArrayIndexOutOfBoundsException, and a non-integer
        // storageId throws NumberFormatException.
        Path file = Path.of(args[0]);
        String username = args[2];
        int storageId = Integer.parseInt(args[3]);

        // A browser sends application/octet-stream for a type it does not know.
        String contentType = Objects.requireNonNullElse(Files.probeContentType(file), "application/octet-stream");
        MockMultipartFile upload = new MockMultipartFile("file", file.getFileName().toString(), contentType,
                Files.readAllBytes(file));
        String path = service.uploadFile(upload, args[1], username, storageId);
        System.out.println("Stored: " + path);
        // With a limit of 3, "/public-files/u1-cv-a.pdf" splits into "", "public-files" and
        // "u1-cv-a.pdf", and any slashes inside the object name stay intact.
        String objectName = path.split("/", 3)[2];
        try (InputStream in = service.loadFile(objectName, storageId).getInputStream()) {
            System.out.println("Read back: " + in.readAllBytes().length + " bytes");
        }
        System.out.println("URL: " + service.getActualPath(path));

        String note = path + " holds " + upload.getSize() + " bytes";
        // uploadBytes does not create buckets, so this depends on the earlier uploadFile having
        // created the bucket for the same storageId.
        service.uploadBytes(note.getBytes(StandardCharsets.UTF_8), username + "-uploads.txt", "text/plain", storageId);
        try (InputStream in = service.loadAsStream(username + "-uploads.txt", storageId)) {
            System.out.println("Text: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // try-with-resources closes the workbook even if the upload throws.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFRow row = workbook.createSheet("uploads").createRow(0);
            row.createCell(0).setCellValue(path);
            row.createCell(1).setCellValue(upload.getSize());
            // The example has no user id; the service does not use it.
            int size = service.createHSSFWorkBook(workbook, username + "-uploads.xls", null, storageId).size();
            System.out.println("Workbook: " + size + " bytes");
        }
    }
}
