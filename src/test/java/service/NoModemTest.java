package service;

import static org.junit.Assert.assertEquals;

import comport.PDU;
import enums.ServiceMessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import utils.ServerFixture;

/** A blank DEVICE_LOCAL_COM_PORT: the client's SMS and call requests are answered NOMODEM. */
public class NoModemTest {
    @Test
    public void smsAndCallRequestsAreAnsweredNoModem() throws Exception {
        ServerFixture server = new ServerFixture(0, false);
        try (ServerFixture.Client c = server.client()) {
            assertEquals(ServiceMessageType.ACCESS, c.login("admin", "5492").getType());
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getSMSDevices(List.of("+79001110001"), "hi", "admin", false)).getType());
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getPDUSMSDevices("admin",
                    new ArrayList<>(List.of(PDU.encodePDU("hi", "79001110001"))))).getType());
            assertEquals(ServiceMessageType.NOMODEM, c.ask(ServiceMessage.getCallDevices(List.of("351000000000001"), "admin")).getType());
        } finally {
            server.stop();
        }
    }
}
