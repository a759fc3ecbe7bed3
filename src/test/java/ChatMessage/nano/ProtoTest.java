/*
 * Checks that the nano message classes survive serialization and parsing. One test fills every
 * public field of a chat history reply with a distinct value through reflection, writes it, parses
 * it back and compares field by field. Another builds a server answer byte by byte, with fields
 * the parser must skip. A third checks empty defaults. fill() and assertSameFields() walk the same
 * public instance fields recursively, so any message type is covered without naming its fields.
 */
package ChatMessage.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import Msg.nano.Common;
import content.proto.nano.GoogleStreamingApi;

/**
 * The Robolectric runner supplies the platform classes that the message code is loaded with.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtoTest {

	// Every field of every message (user_summary with SkinData, message_content with each part, both
	// history replies with two elements per array) is set to a distinct non-default value.
	@Test
	public void everyFieldSurvivesWriteToAndParseFrom() throws Exception {
		// The one-element array is a counter shared by all recursive fill() calls, so every field
		// in the tree gets its own number.
		Chatmessage.chat_history_whole_reply sent = fill(new Chatmessage.chat_history_whole_reply(), new int[1]);
		byte[] data = MessageNano.toByteArray(sent);

		assertSameFields(sent, Chatmessage.chat_history_whole_reply.parseFrom(data));
		// The sender at [1][1] is one of the last objects filled; parsing it alone also exercises
		// the parseFrom overload that takes a CodedInputByteBufferNano.
		Common.user_summary sender = sent.ReplyList[1].MessageList[1].Sender;
		assertSameFields(sender, Common.user_summary.parseFrom(
				CodedInputByteBufferNano.newInstance(MessageNano.toByteArray(sender))));
	}

	@Test
	public void speechEventFromServerBytesGivesTranscript() throws Exception {
		// Field 2 (a float) is unknown to SpeechRecognitionAlternative and must be skipped.
		byte[] alternative = encode(o -> { o.writeString(1, "turn left"); o.writeFloat(2, 0.9f); });
		byte[] other = encode(o -> o.writeString(1, "turn loft"));
		byte[] result = encode(o -> {
			o.writeBytes(1, alternative);
			o.writeBytes(1, other);
			o.writeBool(2, true); // fields the plug-in does not read are skipped
		});
		// Unknown fields 1 and 3 sit before and after the results, so skipping is checked on both
		// sides of field 2.
		byte[] event = encode(o -> { o.writeInt32(1, 0); o.writeBytes(2, result); o.writeInt32(3, 2); });

		GoogleStreamingApi.SpeechRecognitionEvent parsed = GoogleStreamingApi.SpeechRecognitionEvent.parseFrom(event);

		assertEquals(1, parsed.result.length);
		assertEquals(2, parsed.result[0].alternative.length);
		// Alternatives keep the wire order: the first one written is at index 0.
		assertEquals("turn left", parsed.result[0].alternative[0].transcript);
	}

	@Test
	public void arraysDefaultToEmptyAndDefaultsAreNotWritten() throws Exception {
		assertEquals(0, new Common.user_summary().SkinData.length);
		assertEquals(0, new Chatmessage.chat_history_reply().MessageList.length);
		assertEquals(0, Chatmessage.chat_history_whole_reply.parseFrom(new byte[0]).ReplyList.length);
		assertEquals(0, GoogleStreamingApi.SpeechRecognitionEvent.parseFrom(new byte[0]).result.length);
		assertEquals(0, new GoogleStreamingApi.SpeechRecognitionResult().alternative.length);
		// A message whose fields all hold defaults writes zero bytes.
		assertEquals(0, MessageNano.toByteArray(new Chatmessage.message_content()).length);
	}

	private interface Writer {
		void write(CodedOutputByteBufferNano out) throws IOException;
	}

	private static byte[] encode(Writer writer) throws IOException {
		// Every message built in these tests fits in 256 bytes; position() gives the bytes
		// written, so the copy holds exactly them.
		byte[] buffer = new byte[256];
		CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(buffer);
		writer.write(out);
		return Arrays.copyOf(buffer, out.position());
	}

	private static <T extends MessageNano> T fill(T message, int[] seed) throws Exception {
		for (Field f : message.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			Class<?> type = f.getType();
			// The counter advances for every instance field, arrays and nested messages included;
			// the first field visited gets 1.
			int s = ++seed[0];
			if (type == int.class)
				f.setInt(message, s);
			else if (type == long.class)
				f.setLong(message, 1600000000000L + s);
			else if (type == float.class)
				f.setFloat(message, s + 0.5f);
			else if (type == String.class)
				f.set(message, "v\u00e9\u4e2d" + s);
			else if (type.isArray()) {
				// Every array is taken to hold messages with a public no-argument constructor; two
				// elements check that a repeated field keeps both values and their order.
				Object array = Array.newInstance(type.getComponentType(), 2);
				for (int i = 0; i < 2; i++)
					Array.set(array, i, fill((MessageNano) type.getComponentType()
							.getDeclaredConstructor().newInstance(), seed));
				f.set(message, array);
			} else
				f.set(message, fill((MessageNano) type.getDeclaredConstructor().newInstance(), seed));
		}
		return message;
	}

	private static void assertSameFields(Object expected, Object actual) throws Exception {
		for (Field f : expected.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			// Every field of expected is non-null because fill() set it; a null in actual means
			// the field was lost in the round trip.
			Object e = f.get(expected), a = f.get(actual);
			assertNotNull(f.getName(), a);
			if (e instanceof MessageNano)
				assertSameFields(e, a);
			else if (e.getClass().isArray()) {
				assertEquals(f.getName(), Array.getLength(e), Array.getLength(a));
				for (int i = 0; i < Array.getLength(e); i++)
					assertSameFields(Array.get(e, i), Array.get(a, i));
			} else
				assertEquals(f.getName(), e, a);
		}
	}
}
