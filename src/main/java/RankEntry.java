/*
 * Holds one ranking line, a name and a score, read from and written to a data stream as two UTF
 * strings, each passed through MapPosition's URL decoding or encoding.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RankEntry {

	private String name;
	private String score;

	public RankEntry(DataInputStream is) throws IOException {
		this.name = MapPosition.urlDecode(is.readUTF());
		this.score = MapPosition.urlDecode(is.readUTF());
	}

	public final void write(DataOutputStream o) throws IOException {
		o.writeUTF(MapPosition.urlEncode(this.name));
		o.writeUTF(MapPosition.urlEncode(this.score));

	}

	public final String getName() {
		return this.name;
	}

	public final String getScore() {
		return this.score;
	}
}
