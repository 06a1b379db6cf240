/*
 * Stores and reads objects in MinIO, choosing between a public and a private bucket by a storage
 * id where 1 means public and any other value means private. Uploads come from multipart files,
 * raw byte arrays or an Excel workbook serialized in memory. Reads return the object as a plain
 * stream or wrapped in a Spring Resource, and getActualPath turns a path from uploadFile into a
 * presigned GET link on the public bucket. Each public method logs any failure and rethrows it as
 * a RuntimeException with a fixed message, so callers never see the MinIO exception types.
 */
package vfcp;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.http.Method;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MinioFileStorageService {
    private static final Logger LOG = LoggerFactory.getLogger(MinioFileStorageService.class);

    private final MinioClient minioClient;
    /**
     * Receives every storage id other than 1; see getBucket.
     */
    private final String private_bucket;
    private final String public_bucket;

    public MinioFileStorageService(MinioClient minioClient, String private_bucket, String public_bucket) {
        this.minioClient = minioClient;
        this.private_bucket = private_bucket;
        this.public_bucket = public_bucket;
    }

    /**
     * Builds the object name from username, fileType and the trimmed, path-cleaned original name
     * joined by hyphens, so user "ann", type "avatar" and file " pic.png" give
     * "ann-avatar-pic.png". Of the upload methods, only this one creates the bucket when it is
     * missing.
     */
    public String uploadFile(MultipartFile file, String fileType, String username, int storageId) {
        String fileName = username + "-" + fileType + "-" + StringUtils.cleanPath(file.getOriginalFilename().trim());
        String bucket = getBucket(storageId);

        try (InputStream stream = file.getInputStream()) {
            ensureBucketExists(bucket);
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(bucket)
                            .object(fileName)
                            .stream(stream, file.getSize(), -1)
                            .contentType(file.getContentType())
                            .build());

        // The returned "/bucket/object" form is what getActualPath expects to split.
        return "/" + bucket + "/" + fileName;
        } catch (Exception e) {
            LOG.error("MinIO upload failed: {}", e.getMessage(), e);
            throw new RuntimeException("File upload failed");
        }
    }

    /**
     * The returned Resource holds the open MinIO response stream, so the caller must read and
     * close it.
     */
    public Resource loadFile(String filename, int storageId) {
        String bucket = getBucket(storageId);
        try {
            InputStream stream = minioClient.getObject(
                    GetObjectArgs.builder()
                            .bucket(bucket)
                            .object(filename)
                            .build());
            return new InputStreamResource(stream);
        } catch (Exception e) {
            LOG.error("File load failed: {}", e.getMessage(), e);
            throw new RuntimeException("File not found");
        }
    }

    /**
     * With a limit of 3, "/pub/ann-avatar-pic.png" splits into "", "pub" and "ann-avatar-pic.png".
     * Index 2 is the object name, and the bucket segment is ignored because the link always
     * targets public_bucket. Input with fewer than two slashes throws
     * ArrayIndexOutOfBoundsException before the try, so it is not wrapped.
     */
    public String getActualPath(String fullPath) {
        String objectName = fullPath.split("/", 3)[2];
        try {
        return minioClient.getPresignedObjectUrl(
                GetPresignedObjectUrlArgs.builder()
                        .method(Method.GET)
                        .bucket(public_bucket)
                        .object(objectName)
                        .expiry(3600) // valid for 1 hour
                        .build()
       );
    } catch (Exception e) {
        LOG.error("Presigned URL generation failed: {}", e.getMessage(), e);
        throw new RuntimeException("Could not generate presigned URL");
    }
}

    /**
     * Same lookup as loadFile but returns the raw stream, which the caller must close.
     */
    public InputStream loadAsStream(String objectName, int storageId) {
        try {
            return minioClient.getObject(
                    GetObjectArgs.builder().bucket(getBucket(storageId)).object(objectName).build());
        } catch (Exception e) {
            LOG.error("Failed to load stream", e);
            throw new RuntimeException("Unable to read file");
        }
    }

    /**
     * Serializes the workbook into memory, uploads a copy of those bytes, and returns the buffer
     * still holding the full workbook so the caller can reuse the content.
     */
    public ByteArrayOutputStream createHSSFWorkBook(HSSFWorkbook workbook, String fileName, Long userId, int storageId) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            String bucket = getBucket(storageId);
            // The workbook has to be written first, because the upload size is taken from the
            // filled buffer.
            workbook.write(outputStream);
            createObjectInMinIO(outputStream, bucket, fileName, "application/vnd.ms-excel");
            return outputStream;
        } catch (Exception e) {
            LOG.error("Workbook creation failed", e);
            throw new RuntimeException("Excel upload failed");
        }
    }

    /**
     * Unlike uploadFile, this does not create a missing bucket, so the put fails if the bucket
     * does not exist.
     */
    public void uploadBytes(byte[] data, String fileName, String contentType, int storageId) {
        String bucket = getBucket(storageId);

        try (InputStream inputStream = new ByteArrayInputStream(data)) {
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(bucket)
                            .object(fileName)
                            .stream(inputStream, data.length, -1)
                            .contentType(contentType)
                            .build());
            } catch (Exception e) {
            LOG.error("Byte upload failed", e);
            throw new RuntimeException("Failed to upload file");
        }
    }

    private void ensureBucketExists(String bucket) throws Exception {
        boolean found = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
        if (!found) {
            minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
        }
    }

    /**
     * Uploads a snapshot taken by toByteArray, and its length equals outputStream.size() as long
     * as nothing writes to the buffer in between.
     */
    private void createObjectInMinIO(ByteArrayOutputStream outputStream, String bucket, String fileName, String contentType)
        throws ErrorResponseException, InsufficientDataException, InternalException, InvalidKeyException,
        InvalidResponseException, IOException, NoSuchAlgorithmException, ServerException, XmlParserException {
    
        InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        minioClient.putObject(
                PutObjectArgs.builder()
                        .bucket(bucket)
                        .object(fileName)
                        .stream(inputStream, outputStream.size(), -1)
                        .contentType(contentType)
                        .build());
    }
    /**
     * Only the exact value 1 maps to the public bucket; 0, negative and other values all fall
     * through to the private one.
     */
    private String getBucket(int storageId) {
        return (storageId == 1) ? public_bucket : private_bucket;
    }
}
