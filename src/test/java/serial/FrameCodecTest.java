package serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrizo.player.vo.ComConnection;

import org.junit.Test;

public class FrameCodecTest {

    private static FrameCodec codec(String encoding, String eol) {
        ComConnection c = new ComConnection();
        c.encoding = encoding;
        c.eol = eol;
        return new FrameCodec(SerialConfig.fromConnection(c));
    }

    @Test
    public void textLinesArriveWhenTheirLineEndingDoes() {
        FrameCodec codec = codec("ascii", "\r\n");
        assertNull(codec.decode("POW".getBytes()));
        CecState frame = codec.decode("ER ON\r\nVOL".getBytes());
        assertEquals("POWER ON", frame.data);
        assertEquals("VOL", codec.decode("\r\n".getBytes()).data);
    }

    @Test
    public void resetDropsAHalfLine() {
        FrameCodec codec = codec("ascii", "\r\n");
        codec.decode("GARB".getBytes());
        codec.reset();
        assertEquals("OK", codec.decode("OK\r\n".getBytes()).data);
    }

    @Test
    public void hexIsWrittenAsBytesAndReadAsPairs() {
        FrameCodec codec = codec("hex", null);
        assertArrayEquals(new byte[]{0x01, (byte) 0xAB, 0x0D}, codec.encode("01 ab", "hex", "\r"));
        assertEquals("01 AB", codec.decode(new byte[]{0x01, (byte) 0xAB}).data);
    }
}
