package com.taldavel.mobile.synchronization;

import static org.junit.Assert.assertEquals;

import com.taldavel.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The parse errors a sync reports: 103 for a reply that is not XML, 113 for one without jobClockNET. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {
    private static int parse(String reply) throws Exception {
        File file = File.createTempFile("reply", ".xml", Launcher.context().getCacheDir());
        Files.write(file.toPath(), reply.getBytes(StandardCharsets.UTF_8));
        ResponseHandler handler = new ResponseHandler();
        handler.parse(file.getPath(), null, Launcher.context(), false);
        return handler.getErrorCode();
    }

    @Test
    public void replyThatIsNotWellFormedIs103AndOneWithoutJobClockNetIs113() throws Exception {
        assertEquals(103, parse("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><jobClockNET schemaID=\"100\"><companyGuid>"));
        assertEquals(113, parse("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><SyncXmlResponse><SyncXmlResult/></SyncXmlResponse></soap:Body></soap:Envelope>"));
        assertEquals(0, parse("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><jobClockNET schemaID=\"100\"><companyGuid>481057C5-AA3B-4549-BC31-4DCA4CB8622A</companyGuid></jobClockNET></soap:Body></soap:Envelope>"));
    }
}
