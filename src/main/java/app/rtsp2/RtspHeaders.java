/*
 * Keeps RTSP header lines in insertion order and serializes them as 'Name: value' lines ending in
 * CRLF. Lookups scan the list for the first exact name match. Static helpers give the size of a
 * CSeq header and the regex for a header block ending in one more line.
 */
package app.rtsp2;

import android.text.TextUtils;

import java.util.LinkedList;

public class RtspHeaders {
    /**
     * Duplicate names are kept, and getHeaderValue returns the earliest one, comparing names
     * case-sensitively.
     */
    LinkedList<HeaderNode> nodes = new LinkedList<>();

    /**
     * The literal ends in a real CRLF of two characters, so this is 7 + 2 = 9 bytes.
     */
    public static int cseqHeaderLength() {
        return "CSeq: 1\r\n".getBytes().length;
    }

    public static String headerPattern() {
        // Matches one or more 'name:value' lines, each ending in CRLF, followed by one more
        // CRLF-ended line that may be empty, as at the end of a header block.
        return "(\\S+:.+\r\n)+.*\r\n";
    }

    /**
     * Writes no closing blank line; RtspRequest and RtspResponse append it after this string.
     */
    public String toHeaderString() {
        StringBuilder builder = new StringBuilder();
        int size = this.nodes.size();
        for (int index = 0; index < size; index++) {
            HeaderNode node = this.nodes.get(index);
            builder.append(node.getName());
            builder.append(": ");
            builder.append(node.getValue());
            builder.append("\r\n");
        }
        return builder.toString();
    }

    public void addNode(HeaderNode node) {
        this.nodes.add(node);
    }

    public String getHeaderValue(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (HeaderNode node : this.nodes) {
            if (node.getName().equals(name)) {
                return node.getValue();
            }
        }
        return null;
    }

    /**
     * Index 0 prepends, which RtspRequestPacket uses to put CSeq first.
     */
    public void insertNode(HeaderNode node, int index) {
        if (index == 0) {
            this.nodes.addFirst(node);
        } else {
            this.nodes.add(index, node);
        }
    }

    @Override
    public String toString() {
        return "RtspHead{mNodeList=" + this.nodes + '}';
    }

    public LinkedList<HeaderNode> getNodes() {
        return this.nodes;
    }

    public static class HeaderNode {
        private String name;
        private String value;

        public HeaderNode(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return "Node{mName='" + this.name + '\'' + ", mValue='" + this.value + '\'' + '}';
        }
    }
}
