/*
 * Manual runner that parses a fixed XDP file, resolved from the working directory, into a fresh
 * revision and discards the result; any error escapes main.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;

import java.io.File;

public class XDPParserTest {

	/**
     * @param args arguments
     * @throws Exception error
     */
    public static void main(String[] args) throws Exception{
        File xdpFile = new File("runtime/M-0044-V-0002.xdp");
        RSRevision<RSTXFormContent> revision = new RSRevision<RSTXFormContent>();
        XDPParser parser = new XDPParser(xdpFile);
        parser.parse(revision);
    }
}
