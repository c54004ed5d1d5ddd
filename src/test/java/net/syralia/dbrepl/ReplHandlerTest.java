/*
 * Sends replication requests straight to the subscriber's handler over the remote API, in the form
 * the publisher uses: a dbrepl root with app _dbrepl holding numbered req elements. Each test
 * reads the subscriber's LastSeq first and numbers its requests from there, so they count as new,
 * and it writes the old value back afterwards. The tests then check the rows that the opcodes
 * leave behind. In these tests 1, 3 and 2 add, change and remove rows; 4, 6 and 5 do the same for
 * rows keyed by prim_key_; 8, 10 and 9 do it for typed rows keyed by a named id; 11 empties a
 * table; and 12 is a reset. Errors come back as a false send with an error status and errmsg.
 */
package net.syralia.dbrepl;

import static net.syralia.dbrepl.Servers.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import net.syralia.appproto.RemoteMessage;
import net.syralia.util.XMLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The subscriber's ReplHandler, sent requests through the remote API as the publisher sends them.
 */
public class ReplHandlerTest {

    /**
     * One message object serves each test. It is reset before each send, and after a failed send
     * it still holds the reply's status and arguments.
     */
    private RemoteMessage rm;
    /**
     * LastSeq as read before the test, kept as text to write back unchanged.
     */
    private String lastSeq;
    /**
     * The number most recently given to a request.
     */
    private int seq;

    @Before
    public void setUp() throws Exception {
        // start() returns at once after its first call, so the shared servers are started only
        // once.
        start();
        rm = new RemoteMessage(subUrl);
        lastSeq = value(subDb, "SELECT seq FROM LastSeq");
        seq = Integer.parseInt(lastSeq);
    }

    @After
    public void restoreLastSeq() throws Exception {
        sql(subDb, "UPDATE LastSeq SET seq = " + lastSeq);
    }

    private String req(int opcode, String payload) {
        // The number is raised before use: with LastSeq 40, the first request is 41 and the next
        // is 42.
        return "<req><seq>" + (++seq) + "</seq><opcode>" + opcode + "</opcode>" + payload + "</req>";
    }

    private boolean send(String reqs) throws Exception {
        String xml = "<dbrepl app='_dbrepl'>" + reqs + "</dbrepl>";
        rm.reset();
        // The text is parsed into a DOM so that it goes out as the message's XML body; the result
        // of sendRequest is what the tests assert on.
        rm.putOutXML(XMLUtil.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        return rm.sendRequest();
    }

    @Test
    public void rowsWithAndWithoutKey() throws Exception {
        // Counting sessions before and after checks that the handler leaves no database connection
        // open.
        String sessions = value(subDb, SESSIONS);
        assertTrue(send(req(7, "<entity>Keyed</entity><ism>net</ism><singleAttrs><a>color</a></singleAttrs>"
                + "<group><a>part</a></group><indexes><a>part</a></indexes>")
                + req(1, "<table>Keyed</table><id>k1</id><values><color>red</color></values>")
                + req(1, "<table>Keyed</table><id>k2</id><values><color>red</color></values>")
                + req(3, "<table>Keyed</table><id>k1</id><values><color>blue</color></values>")
                + req(4, "<table>Keyed_1</table><prim_key_>7</prim_key_><id>k1</id><values><part>p</part></values>")
                + req(6, "<table>Keyed_1</table><prim_key_>7</prim_key_><values><part>q</part></values>")
                + req(2, "<table>Keyed</table><id>k2</id>")));
        assertEquals("blue", value(subDb, "SELECT color FROM Keyed WHERE id = 'k1'"));
        assertEquals("1", value(subDb, "SELECT count(*) FROM Keyed"));
        // Opcode 6 matched the child row by prim_key_ 7 alone, kept its id k1 and replaced part p
        // with q.
        assertEquals("k1 q", value(subDb, "SELECT id || ' ' || part FROM Keyed_1 WHERE prim_key_ = 7"));
        // Seven requests went out, and LastSeq now holds the number of the last one.
        assertEquals("" + seq, value(subDb, "SELECT seq FROM LastSeq"));
        assertEquals(sessions, value(subDb, SESSIONS));
        assertTrue(send(req(5, "<table>Keyed_1</table><prim_key_>7</prim_key_>")));
        assertEquals("0", value(subDb, "SELECT count(*) FROM Keyed_1"));
    }

    @Test
    public void typedCoreValues() throws Exception {
        // The test creates the table itself, so the typed values are written into existing columns
        // of each SQL type.
        sql(subDb, "CREATE TABLE Core (name VARCHAR(255) PRIMARY KEY, i INT, s SMALLINT, l BIGINT, f DOUBLE,"
                + " d TIMESTAMP, v VARCHAR(255), b VARBINARY(16))");
        assertTrue(send(req(8, "<table>Core</table><id name='name'>c1</id><values><i type='int'>1</i>"
                + "<s type='smallint'>2</s><l type='long'>3000000000</l><f type='float'>1.5</f>"
                + "<d type='datetime'>Jan 5 2026 3:04:05:120PM</d><v type='varchar(255)'/><b type='varbinary(16)'>0x0aff</b></values>")
                + req(10, "<table>Core</table><id name='name'>c1</id><values><i type='int'>5</i></values>")));
        // The datetime form given above comes back as 2026-01-05 15:04:05.12, the doubled space is
        // where the empty v value sits, and the bytes read back as hex 0aff. i holds 5 because
        // opcode 10 replaced it and left the other columns alone.
        assertEquals("c1 5 2 3000000000 1.5 2026-01-05 15:04:05.12  0aff", value(subDb,
                "SELECT name || ' ' || i || ' ' || s || ' ' || l || ' ' || f || ' ' || d || ' ' || v || ' ' || RAWTOHEX(b) FROM Core"));
        assertTrue(send(req(9, "<table>Core</table><id name='name'>c1</id>")));
        assertEquals("0", value(subDb, "SELECT count(*) FROM Core"));

        // a table and columns named by SQL words
        sql(subDb, "CREATE TABLE \"Year\" (\"key\" VARCHAR(255) PRIMARY KEY, \"value\" INT)");
        assertTrue(send(req(8, "<table>Year</table><id name='key'>y1</id><values><value type='int'>1</value></values>")
                + req(8, "<table>Year</table><id name='key'>y2</id><values><value type='int'>1</value></values>")
                + req(10, "<table>Year</table><id name='key'>y1</id><values><value type='int'>2</value></values>")
                + req(9, "<table>Year</table><id name='key'>y2</id>")));
        assertEquals("y1 2", value(subDb, "SELECT \"key\" || ' ' || \"value\" FROM \"Year\""));
        assertTrue(send(req(11, "<table>Year</table>")));
        assertEquals("0", value(subDb, "SELECT count(*) FROM \"Year\""));
    }

    @Test
    public void sequenceRules() throws Exception {
        sql(subDb, "CREATE TABLE Seqs (id VARCHAR(255) PRIMARY KEY)", "INSERT INTO Seqs VALUES ('old')");
        // Taking 2 off makes the next two requests LastSeq-1 and LastSeq. With LastSeq 50 they get
        // 49 and 50, both at or below it, so neither the clear nor the insert happens.
        seq -= 2;     // at or below LastSeq: skipped
        assertTrue(send(req(11, "<table>Seqs</table>") + req(1, "<table>Seqs</table><id>skipped</id><values/>")));
        assertEquals("old", value(subDb, "SELECT listagg(id) FROM Seqs"));
        // a reset is applied whatever its seq; what follows it is applied again
        seq = 0;
        // The reset gets number 1 and the clear gets 2. The clear is applied, and LastSeq ends at
        // 2; @After puts the old value back.
        assertTrue(send(req(12, "") + req(11, "<table>Seqs</table>")));
        assertEquals("0", value(subDb, "SELECT count(*) FROM Seqs"));
        assertEquals("2", value(subDb, "SELECT seq FROM LastSeq"));
    }

    @Test
    public void badRequestsAnswerAnError() throws Exception {
        // A missing table gives status 400 and the message is returned in errmsg.
        assertFalse(send(req(1, "<id>x</id>")));
        assertEquals(400, rm.getStatusCode());
        assertEquals("Missing table element", rm.getInArgument("errmsg"));
        assertFalse(send(req(42, "")));
        assertEquals("Unrecognized opcode value 42 in remote db request", rm.getInArgument("errmsg"));
        assertFalse(send("<req><opcode>1</opcode></req>"));
        assertEquals("Missing seq element in remote db request", rm.getInArgument("errmsg"));
        // an SQL error is rolled back with its sequence number
        assertFalse(send(req(11, "<table>NoSuchTable</table>")));
        assertTrue(rm.getInArgument("errmsg").contains("Table \"NoSuchTable\" not found"));
        assertNotNull(rm.getInArgument("details"));
        // The earlier failed requests used numbers too, yet LastSeq is unchanged.
        assertEquals(lastSeq, value(subDb, "SELECT seq FROM LastSeq"));
    }
}
