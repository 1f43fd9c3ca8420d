/*
 * Checks the printer ports the way a caller uses them: open, send or buffer commands, read status
 * or answers, then close, comparing the bytes at the printer's end. The WiFi tests use a local
 * network printer and its record of printed bytes. The Bluetooth tests set bonded devices with
 * bond and read the printer's end of the connection through socket.
 */
package rego.PrintLib.PortOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.NetPrinterStandIn;

/**
 * The printer ports as a caller uses them: over WiFi to the network printer stand-in, over
 * Bluetooth to a bonded printer on Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PortOperationTest {

	@Test
	public void printsOverWifi() throws Exception {
		try (NetPrinterStandIn printer = new NetPrinterStandIn()) {
			wifiOperation port = new wifiOperation();
			assertEquals(0, port.openport("127.0.0.1:" + printer.port()));
			StringBuilder page = new StringBuilder();
			// Builds a page of at least 2400 bytes, each line numbered by the length so far, so
			// the printed bytes can be compared in order.
			while (page.length() < 2400) {
				page.append("Item ").append(page.length()).append("  1.00\n");
			}
			port.addComList(page.toString().getBytes());
			assertEquals(0, port.sendPage());
			// Clearing the buffer between pages means the second page holds only "Total\n", so the
			// printer must receive the first page followed by Total and nothing twice.
			port.ClearCmdBuffer();
			port.addComList("Total\n".getBytes());
			assertEquals(0, port.sendPage());
			assertEquals(0, port.GetPrinterStatus());
			// closeport returns 1 where openport, sendPage and GetPrinterStatus return 0.
			assertEquals(1, port.closeport());
			assertEquals(page + "Total\n", new String(printer.printed()));
		}
	}

	@Test
	public void wifiOpenportFails() throws Exception {
		wifiOperation port = new wifiOperation();
		// An address with no port gives 2, a port that is not a number gives 1, and a closed port
		// (below) also gives 1.
		assertEquals(2, port.openport("127.0.0.1"));
		assertEquals(1, port.openport("127.0.0.1:9100x"));
		NetPrinterStandIn printer = new NetPrinterStandIn();
		// Closing the printer frees its port, so the connection is refused.
		printer.close();
		assertEquals(1, port.openport("127.0.0.1:" + printer.port()));
	}

	@Test
	public void printsOverBluetooth() throws Exception {
		bond("00:02:5B:00:00:01", "Printer", "00:11:22:33:44:55", "Headset");
		btOperation port = new btOperation();
		assertTrue(port.getLocalAdapter());
		String mac = port.GetBTDevicesMAC("Printer");
		assertEquals("00:02:5B:00:00:01", mac);
		assertTrue(port.checkValidMac(mac));
		assertEquals(0, port.openport(mac));
		// sendbuffer returns the number of bytes sent: 6 for "Total\n".
		assertEquals(6, port.sendbuffer("Total\n".getBytes()));
		ShadowBluetoothSocket printer = socket(mac);
		// The sink's available count is exactly the number of bytes the port wrote.
		byte[] got = new byte[printer.getOutputStreamSink().available()];
		printer.getOutputStreamSink().read(got);
		assertEquals("Total\n", new String(got));
		// A single byte fed from the printer makes recvbuffer return 1 and put the byte at
		// answer[0].
		printer.getInputStreamFeeder().write(0x12);
		byte[] answer = new byte[8];
		assertEquals(1, port.recvbuffer(answer));
		assertEquals(0x12, answer[0]);
		assertEquals(1, port.closeport());
	}

	@Test
	public void btNeedsOneBondedNameAndAValidAddress() {
		// Two bonded devices share the name "Printer", so no single MAC is returned for it, and an
		// unknown name gives null too; openport given a name in place of a MAC returns 6.
		bond("00:02:5B:00:00:01", "Printer", "00:02:5B:00:00:02", "Printer");
		btOperation port = new btOperation();
		assertTrue(port.getLocalAdapter());
		assertNull(port.GetBTDevicesMAC("Printer"));
		assertNull(port.GetBTDevicesMAC("Scanner"));
		assertEquals(6, port.openport("Printer"));
	}

	/** Enables the host's Bluetooth adapter with these bonded devices: MAC, name, MAC, name... */
	static void bond(String... macName) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		// The arguments are read in pairs; an odd count would throw at macName[i + 1].
		for (int i = 0; i < macName.length; i += 2) {
			BluetoothDevice device = adapter.getRemoteDevice(macName[i]);
			shadowOf(device).setName(macName[i + 1]);
			bonded.add(device);
		}
		// The adapter is enabled as well as given bonded devices, and the Bluetooth tests check
		// getLocalAdapter after this.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/** The printer's end of the RFCOMM socket to this MAC (Robolectric's devices share one socket). */
	static ShadowBluetoothSocket socket(String mac) throws Exception {
		// The standard Serial Port Profile UUID, to reach the same RFCOMM socket the port opened.
		UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(spp));
	}
}
