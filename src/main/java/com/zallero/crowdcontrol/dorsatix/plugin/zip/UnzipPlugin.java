/*
 * Provides an "unzip" scraper plugin that runs its body, takes zip bytes from the result, and
 * returns a NodeVariable wrapping a FileEntity tree rooted at a directory named
 * "unzipped-content". unzip reads entries in archive order and turns each into a directory entity,
 * or a file entity with its bytes and guessed MIME type. findParentDirectory then places each
 * entity under the directory whose full entry name equals its parent path. Entries whose parent
 * directory entry has not appeared earlier in the archive land directly under the root.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.zip;

import com.zallero.crowdcontrol.dorsatix.plugin.zip.dto.FileEntity;
import com.zallero.crowdcontrol.dorsatix.plugin.zip.dto.FileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

public class UnzipPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(UnzipPlugin.class);

    private static final String PLUGIN_NAME = "unzip";

    private static final FileNameMap FILE_NAME_MAP = URLConnection.getFileNameMap();

    @Override
    public String[] getValidAttributes() {
        return new String[]{ };
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{ };
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        Variable body = executeBody(scraper, scraperContext);
        byte[] zipFile = null;
        Object wrappedObject = body.getWrappedObject();
        // A wrapped byte array is used directly; otherwise only the first element of a list body
        // is checked, and its other elements are ignored.
        if (wrappedObject instanceof byte[]) {
            zipFile = (byte[])wrappedObject;
        } else if (body instanceof ListVariable) {
            ListVariable list = (ListVariable)body;
            if (!list.toList().isEmpty() && list.get(0).getWrappedObject() instanceof byte[]) {
                zipFile = (byte[])list.get(0).getWrappedObject();
            }
        }
        // Finding no usable bytes is not an error: the plugin returns an empty variable.
        if (null == zipFile) {
            logger.info("Nothing to unzip");
            return  new EmptyVariable();
        }
        FileEntity result = null;
        try {
            result = unzip(zipFile, "unzipped-content");
        } catch (IOException e) {
            logger.error("Can't unzip file", e);
            throw new PluginException("Can't unzip file", e);
        }
        return new NodeVariable(result);
    }

    public static FileEntity unzip( byte[] zipFile, String name) throws IOException {
        FileEntity rootFileEntity = new FileEntity(FileType.DIRECTORY, name);
        ByteArrayInputStream bais = new ByteArrayInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(bais);
        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null) {
            FileEntity childFile  = null;
            String fileName = ze.getName();

            if (ze.isDirectory()) {
                childFile = new FileEntity(FileType.DIRECTORY, fileName);
            } else {
                childFile = new FileEntity(FileType.FILE, fileName);

                // The MIME type is looked up by extension in the JDK file-name map and is null
                // when the extension is unknown.
                String mimeType = FILE_NAME_MAP.getContentTypeFor(fileName);
                childFile.setMimeType(mimeType);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Copies only the current entry, because the zip stream reports end of data at
                // each entry boundary.
                IOUtils.copy(zin, baos);
                byte[] resultBytes = baos.toByteArray();
                baos.close();
                
                childFile.setContent(resultBytes);
                
            }

            FileEntity parent = findParentDirectory(rootFileEntity, fileName);

            if (null == parent) {
                rootFileEntity.addChild(childFile);
            } else {
                parent.addChild(childFile);
            }
        }
        zin.close();
        return rootFileEntity;
    }

    private static FileEntity findParentDirectory(FileEntity entity, String fileName) {
        String parentFolder = null;
        // The parent path keeps its trailing slash so it can equal directory entry names: "a/b/"
        // gives "a/" and "a/b/c.txt" gives "a/b/". A top-level "x.txt" or "a/" gives an empty
        // string, which ordinary entry names never equal, so null comes back and the caller
        // attaches the entity to the root.
        if (fileName.endsWith("/")) {
            String current = fileName.substring(0, fileName.lastIndexOf("/"));
            parentFolder = current.substring(0, current.lastIndexOf("/") + 1);
        } else {
            parentFolder = fileName.substring(0, fileName.lastIndexOf("/") + 1);
        }

        if (entity.getName().equals(parentFolder)) {
            return entity;
        } else {
            // Depth-first search over directories; file entities are compared by name but never
            // descended into.
            if (entity.isDirectory()) {
                for (FileEntity child : entity.getChildren()) {
                    FileEntity result = findParentDirectory(child, fileName);
                    if (null != result) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

}
