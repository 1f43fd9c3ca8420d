package rego.PrintLib.PortOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.NetPrinterStandIn;

/**
 * The caller's part of printing (README): a receipt page over WiFi to the network printer
 * stand-in, then a line over Bluetooth to a bonded printer on Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

	@Test
	public void print() throws Exception {
		try (NetPrinterStandIn printer = new NetPrinterStandIn()) {
			wifiOperation wifi = new wifiOperation();
			System.out.println("WiFi openport: " + wifi.openport("127.0.0.1:" + printer.port()));
			wifi.addComList("Receipt\n".getBytes());
			wifi.addComList("Sale      12.00\n".getBytes());
			wifi.addComList("Thank you\n\n".getBytes());
			System.out.println("WiFi sendPage: " + wifi.sendPage());
			System.out.println("WiFi GetPrinterStatus: " + wifi.GetPrinterStatus());
			System.out.println("WiFi closeport: " + wifi.closeport());
			System.out.print("The WiFi printer printed:\n" + new String(printer.printed()));
		}

		PortOperationTest.bond("00:02:5B:00:00:01", "Printer");
		btOperation bt = new btOperation();
		System.out.println("Bluetooth getLocalAdapter: " + bt.getLocalAdapter());
		String mac = bt.GetBTDevicesMAC("Printer");
		System.out.println("Bluetooth printer MAC: " + mac + ", valid: " + bt.checkValidMac(mac));
		bt.SetPrintDelta(20);
		System.out.println("Bluetooth openport: " + bt.openport(mac));
		System.out.println("Bluetooth sendbuffer: " + bt.sendbuffer("Sale      12.00\n".getBytes()));
		ShadowBluetoothSocket printer = PortOperationTest.socket(mac);
		byte[] got = new byte[printer.getOutputStreamSink().available()];
		printer.getOutputStreamSink().read(got);
		System.out.println("The Bluetooth printer received: " + new String(got).trim() + ", and answers 0x12");
		printer.getInputStreamFeeder().write(0x12);
		byte[] answer = new byte[8];
		int n = bt.recvbuffer(answer);
		System.out.println("Bluetooth recvbuffer: " + n + " byte(s), " + String.format("0x%02x", answer[0]));
		System.out.println("Bluetooth closeport: " + bt.closeport());
	}
}
