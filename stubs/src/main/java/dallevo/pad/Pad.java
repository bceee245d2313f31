package dallevo.pad;

import dallevo.HidDevice;
import dallevo.HidDeviceInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/*
 * Stand-in for a colour signature pad (the device is not here): a HID device that answers the
 * SDK's feature and output reports from its own state, plays the pen and the buttons of the script
 * named by the system property pad.script (lines "pen X Y PRESSURE", "button NAME", "wait MS") and,
 * when the system property pad.display names a PNG file, writes what it shows there.
 */
public class Pad implements HidDevice {
    /** The pad's identity: the colour model 22c9/0801 of NativeDevice's table, HID interface 0. */
    public static class Info extends HidDeviceInfo {
        public Info() {
            m_Path = "pad-stand-in";
            m_VendorId = 0x22c9;
            m_ProductId = 0x0801;
            m_ReleaseNumber = 0x0100;
            m_ManufactureString = "StepOver";
            m_ProductString = "colour pad stand-in";
            m_SerialNumberString = "STANDIN-0001";
            m_InterfaceNumber = 0;
        }
    }

    static final int W = 480, H = 272;
    static final String FIRMWARE = "1.00";
    /** ok, repeat and cancel are read by 0x39; the doc-view buttons and start by 0x27. */
    static final Map<String, Integer> BUTTONS = Map.of("ok", 1, "repeat", 2, "cancel", 3, "zoomin", 0xC8, "zoomout", 0xC9,
            "next", 0xCA, "prev", 0xCB, "start", 0xCC, "rotate", 0xCD);

    private final Logger log = Logger.getLogger(Pad.class.getName());
    private final HidDeviceInfo info;
    /** NativeBase puts the report id before a feature report except on a Mac. */
    private final int idBytes = System.getProperty("os.name").toLowerCase().contains("mac") ? 0 : 1;
    private final ThreadLocal<byte[]> reply = new ThreadLocal<>(), sspReply = new ThreadLocal<>();
    private final ByteArrayOutputStream ram = new ByteArrayOutputStream();
    private final List<int[]> samples = new ArrayList<>();
    private final BufferedImage screen = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    private final KeyPair keys;
    private final byte[] certificate;
    private final Thread player;
    private int mode, press;
    private boolean drawing, modeSet, dirty;
    private long drawStart;
    private byte[] upload = new byte[0], rle, signature = new byte[0];
    private Rectangle signRect;

    public Pad(HidDeviceInfo info) throws IOException {
        this.info = info;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + info.getProductString() + ", SERIALNUMBER=" + info.getSerialNumberString());
            long now = System.currentTimeMillis();
            certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650 * 86400000L), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        } catch (Exception e) {
            throw new IOException(e);
        }
        Graphics2D g = screen.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, W, H);
        g.dispose();
        List<String> script = Files.readAllLines(Paths.get(System.getProperty("pad.script")));
        player = new Thread(() -> play(script), "pad stand-in");
        player.setDaemon(true);
        player.start();
    }

    @Override
    public synchronized int setFeatureReport(byte[] data, int length) {
        try {
            reply.set(command(Arrays.copyOfRange(data, idBytes, idBytes + 64)));
            return length;
        } catch (Exception e) {
            log.log(Level.SEVERE, "pad stand-in failed", e);
            reply.remove();
            return -1;
        }
    }

    @Override
    public int getFeatureReport(byte[] buffer, int length) {
        byte[] r = reply.get();
        if (r == null)
            return -1;
        System.arraycopy(r, 0, buffer, idBytes, 64);
        return length;
    }

    @Override
    public synchronized int setOutputReport(byte reportId, byte[] data, int length) {
        try {
            command(data);
            return length;
        } catch (Exception e) {
            log.log(Level.SEVERE, "pad stand-in failed", e);
            return -1;
        }
    }

    @Override
    public void setDeviceRemovalListener(Consumer<HidDevice> listener) {
    }

    @Override
    public HidDeviceInfo getHidDeviceInfo() {
        return info;
    }

    @Override
    public void close() {
        player.interrupt();
    }

    /** Carries out one report (command byte first) and returns the 64-byte reply. */
    private byte[] command(byte[] f) throws Exception {
        int cmd = f[0] & 0xFF;
        byte[] r = new byte[64];
        r[0] = f[0];
        r[1] = 1;
        switch (cmd) {
            case 0x01: // set pad mode
                mode = f[1];
                modeSet = dirty = true;
                break;
            case 0x02: // enable drawing
                drawing = f[1] != 0;
                if (drawing) {
                    samples.clear();
                    ram.reset();
                    drawStart = System.currentTimeMillis();
                }
                dirty = true;
                break;
            case 0x11: // version
                byte[] version = FIRMWARE.getBytes("US-ASCII");
                System.arraycopy(version, 0, r, 2, version.length);
                break;
            case 0x12: // ink bitmap size and RLE length
                Rectangle area = signArea();
                rle = inkRle(area);
                le(r, 2, area.width, 2);
                le(r, 4, area.height, 2);
                le(r, 6, rle.length, 4);
                break;
            case 0x13: // read ink bitmap RLE
                read(r, rle, le(f, 2, 4));
                break;
            case 0x15: // final document hash: signed with SHA256withRSA over that digest
                Signature signer = Signature.getInstance("NONEwithRSA");
                signer.initSign(keys.getPrivate());
                signer.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), Arrays.copyOfRange(f, 2, 2 + (f[1] & 0xFF))).getEncoded());
                signature = signer.sign();
                break;
            case 0x18: // read transfer RAM
                read(r, ram.toByteArray(), le(f, 2, 2));
                break;
            case 0x27: // status; the poll that confirms a new mode carries no button
                r[11] = (byte) mode;
                if (!modeSet) {
                    r[14] = (byte) (press > 3 ? press : 0);
                    press = press > 3 ? 0 : press;
                }
                modeSet = false;
                break;
            case 0x36: // image upload: size
                upload = new byte[le(f, 2, 4)];
                break;
            case 0x37: // image upload: chunk
                System.arraycopy(f, 5, upload, le(f, 1, 3), f[4]);
                break;
            case 0x38: // copy data to transfer RAM
                ram.reset();
                ram.write(switch (f[1]) {
                    case 1 -> signature;
                    case 3 -> certificate;
                    default -> new byte[0];
                });
                break;
            case 0x39: // user input: ok, repeat, cancel
                r[1] = (byte) (press < 4 ? press : 0);
                press = press < 4 ? 0 : press;
                break;
            case 0x64: // image upload: done
                showSoi(upload);
                dirty = true;
                break;
            case 0x65: // signature rectangle
                signRect = new Rectangle(le(f, 1, 2), le(f, 3, 2), le(f, 5, 2), le(f, 7, 2));
                break;
            case 0xF8: // SSP request
                sspReply.set(ssp(f));
                r = null;
                break;
            case 0xF9: // SSP reply
                r = sspReply.get();
                break;
        }
        notifyAll();
        show();
        return r;
    }

    /** SSP at address 0: the component list (the sign pad only) and the sign pad's modes 0, 5, 6. */
    private byte[] ssp(byte[] m) {
        int cmd = m[7] & 0xFF, n = 0;
        byte[] r = new byte[64];
        if (cmd == 0x10) { // component list
            r[10] = 1;
            r[11] = 0x0B;
            n = 2;
        } else if (cmd == 0x12) { // modes
            r[10] = 3;
            le(r, 15, 5, 4);
            le(r, 19, 6, 4);
            n = 13;
        }
        r[0] = (byte) 0xF9;
        System.arraycopy(m, 1, r, 2, 3);
        r[5] = m[4];
        le(r, 6, n + 1, 2);
        r[8] = (byte) cmd;
        r[9] = 1;
        return r;
    }

    private void play(List<String> script) {
        try {
            for (String line : script) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("wait"))
                    Thread.sleep(Long.parseLong(w[1]));
                else if (w[0].equals("pen"))
                    pen(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                else if (w[0].equals("button"))
                    button(BUTTONS.get(w[1]));
            }
        } catch (InterruptedException e) {
            log.fine("pad stand-in closed");
        } catch (IOException e) {
            log.log(Level.SEVERE, "pad stand-in failed", e);
        }
    }

    /** A pen sample is taken while drawing is on in signing or doc sign mode. */
    private synchronized void pen(int x, int y, int pressure) throws InterruptedException, IOException {
        while (!drawing || mode != 0 && mode != 6)
            wait();
        samples.add(new int[] { x, y, pressure });
        byte[] sample = new byte[8];
        le(sample, 0, x, 2);
        le(sample, 2, y, 2);
        le(sample, 4, pressure, 2);
        le(sample, 6, (int) (System.currentTimeMillis() - drawStart), 2);
        ram.write(sample);
        dirty = true;
        show();
    }

    /** A doc-view button (and start) is pressed in doc view; each press waits until it is read. */
    private synchronized void button(int code) throws InterruptedException {
        while (code > 3 && mode != 5)
            wait();
        press = code;
        while (press != 0)
            wait();
    }

    /** The ink bitmap covers the signature rectangle in doc sign mode, else the display. */
    private Rectangle signArea() {
        Rectangle area = mode == 6 && signRect != null ? signRect : new Rectangle(W, H);
        return new Rectangle(area.x, area.y, area.width + (area.width & 1), area.height);
    }

    /** Strips of 8 pixels (bit 0 top) column by column, band after band; 0 N = N empty strips. */
    private byte[] inkRle(Rectangle area) {
        BufferedImage bits = new BufferedImage(area.width, area.height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = bits.createGraphics();
        g.setColor(Color.WHITE);
        g.translate(-area.x, -area.y);
        ink(g);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int empty = 0;
        for (int y = 0; y < area.height; y += 8) {
            for (int x = 0; x < area.width; x++) {
                int strip = 0;
                for (int i = 0; i < 8 && y + i < area.height; i++)
                    strip |= bits.getRaster().getSample(x, y + i, 0) >> 7 << i;
                if (strip == 0 && ++empty < 255)
                    continue;
                if (empty > 0) {
                    out.write(0);
                    out.write(empty);
                    empty = 0;
                }
                if (strip != 0)
                    out.write(strip);
            }
        }
        if (empty > 0) {
            out.write(0);
            out.write(empty);
        }
        return out.toByteArray();
    }

    private void ink(Graphics2D g) {
        int[] last = null;
        for (int[] s : samples) {
            if (s[2] > 0)
                g.drawLine(last == null ? s[0] : last[0], last == null ? s[1] : last[1], s[0], s[1]);
            last = s[2] > 0 ? s : null;
        }
    }

    /** Soi: LE16 mode, width, height, bpp, then LE16 pixels (5-6-5, red low) with CAFE count value runs. */
    private void showSoi(byte[] soi) {
        int width = le(soi, 2, 2), height = le(soi, 4, 2);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int at = 8, p = 0; at < soi.length; at += 2) {
            int v = le(soi, at, 2), count = 1;
            if (v == 0xCAFE) {
                count = le(soi, at + 2, 2);
                v = le(soi, at += 4, 2);
            }
            for (; count > 0 && p < width * height; count--, p++)
                image.setRGB(p % width, p / width, (v & 0x1F) * 255 / 31 << 16 | (v >> 5 & 0x3F) * 255 / 63 << 8 | (v >> 11) * 255 / 31);
        }
        Graphics2D g = screen.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
    }

    /** Writes the display (with the ink in signing and doc sign mode) to pad.display after a change. */
    private void show() throws IOException {
        String file = System.getProperty("pad.display");
        if (!dirty || file == null)
            return;
        dirty = false;
        BufferedImage shown = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shown.createGraphics();
        g.drawImage(screen, 0, 0, null);
        g.setColor(Color.BLUE);
        if (mode == 0 || mode == 6)
            ink(g);
        g.dispose();
        ImageIO.write(shown, "png", new File(file));
    }

    /** Up to 58 bytes from offset: [cmd, 1, offset(2), count(2), data]. */
    private static void read(byte[] r, byte[] data, int offset) {
        int count = Math.max(0, Math.min(58, data.length - offset));
        le(r, 2, offset, 2);
        le(r, 4, count, 2);
        System.arraycopy(data, Math.min(offset, data.length), r, 6, count);
    }

    private static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = v << 8 | b[at + i] & 0xFF;
        return v;
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++)
            b[at + i] = (byte) (v >> 8 * i);
    }
}
