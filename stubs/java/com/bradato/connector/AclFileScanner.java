/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.connector;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A file system crawl that feeds one document a file, with the ACL that getAcl(path) gives;
 * the stand-in keeps and prints the documents.
 */
public abstract class AclFileScanner {

    protected BradatoLogger log = BradatoLogger.getLogger(getClass());
    protected boolean excludePermissions;

    private String startDirectory;
    private final List<IngestDocument> fedDocuments = new ArrayList<IngestDocument>();

    public void setStartDirectory(String startDirectory) {
        this.startDirectory = startDirectory;
    }

    public void setExcludePermissions(boolean excludePermissions) {
        this.excludePermissions = excludePermissions;
    }

    public abstract BradatoAcl getAcl(String path) throws BradatoException;

    public void validateConfiguration() throws BradatoException {
        if (StringUtils.isBlank(startDirectory) || !Files.isDirectory(Paths.get(startDirectory))) {
            throw new BradatoException(SecurityError.CONFIGURATION_ERROR, "startDirectory is not a directory: %s", startDirectory);
        }
    }

    public void start() throws BradatoException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(Paths.get(startDirectory))) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new BradatoException(SecurityError.CONFIGURATION_ERROR, e, "Cannot read %s", startDirectory);
        }
        for (Path file : files) {
            String path = file.toAbsolutePath().toString();
            IngestDocument doc = new IngestDocument(path);
            doc.setAcl(getAcl(path));
            fedDocuments.add(doc);
            System.out.println("feed: " + doc);
        }
    }

    public List<IngestDocument> getFedDocuments() {
        return fedDocuments;
    }
}
