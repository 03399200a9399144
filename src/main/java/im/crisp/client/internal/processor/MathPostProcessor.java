/*
 * Walks the document recursively after parsing; wherever Code nodes are siblings, it appends their
 * literals onto the first one and unlinks the rest.
 */
package im.crisp.client.internal.processor;

import org.commonmark.node.Code;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

/**
 * Joins formulas written back to back.
 * <p>
 * Formulas become inline {@link Code} nodes. Two code spans can never touch in plain Markdown, but
 * two formulas can (<code>$math[latex]{x}()$$math[latex]{^2}()$</code>); each would then render as
 * its own padded box. This processor merges such neighbours into one node so they read as one run.
 */
public final class MathPostProcessor implements PostProcessor {

    @Override
    public Node process(Node node) {
        joinCode(node);
        return node;
    }

    private static void joinCode(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            if (child instanceof Code) {
                Code code = (Code) child;
                Node next;
                // getNext is read again after each unlink, so a run of three codes a, b and c
                // collapses into one node with the literal abc.
                while ((next = code.getNext()) instanceof Code) {
                    code.setLiteral(code.getLiteral() + ((Code) next).getLiteral());
                    next.unlink();
                }
            } else {
                // Recurses into containers such as paragraphs and emphasis, where code spans sit.
                joinCode(child);
            }
            // child is still linked, because only its following siblings were unlinked, so getNext
            // moves past the whole merged run.
            child = child.getNext();
        }
    }

}
