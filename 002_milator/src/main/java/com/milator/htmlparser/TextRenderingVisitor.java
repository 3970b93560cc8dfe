package com.MilaTor.htmlparser;

import java.util.Stack;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.nodes.RemarkNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.Translate;
import org.htmlparser.visitors.NodeVisitor;

/**
 * TextRenderingVisitor renders the parsed HTML to plain text.
 * It is used in much the same way as other NodeVisitor
 * implementations:
 * <pre><code>
 *    Parser parser = new Parser();
 *    parser.setInputHTML(htmlText);
 *    TextRenderingVisitor renderer = new TextRenderingVisitor();
 *
 *    //traverse the whole tree of html nodes:
 *    parser.visitAllNodesWith(renderer);
 *
 *    //obtain rendered text:
 *    String renderedText = renderer.getRenderedText();
 * </code></pre>
 */
public class TextRenderingVisitor extends NodeVisitor
{
  enum ListType { ORDERED_LIST, UNORDERED_LIST };

  private class ListInfo
  {
    ListType listType;
    int elementCounter = 0;
    ListInfo(Tag listTag)
    {
      if(listTag.getTagName().equals("UL"))
        listType = ListType.UNORDERED_LIST;
      else
        listType = ListType.ORDERED_LIST;
    }

    String getItemBullet()
    {
      return listType == ListType.ORDERED_LIST? Integer.toString(++elementCounter) + ". ": "* ";
    }

  }

  private StringBuilder sb = new StringBuilder();
  private boolean preTagBeingProcessed;
  private Stack<ListInfo> listStack = new Stack<ListInfo>();

  public TextRenderingVisitor()
  {
     super();
     preTagBeingProcessed = false;
  }

  public String getRenderedText()
  {
    return sb.toString();
  }

  public void visitStringNode(Text string)
  {
    Node parent = string.getParent();

    if ((parent != null) && (((parent instanceof RemarkNode)) || (parent instanceof StyleTag)))
    {
      // Remove comments and style
      return;
    }

    String text = string.getText();
    if (!preTagBeingProcessed)
    {
      text = replaceNonBreakingSpaceWithOrdinarySpace(Translate.decode(text));
    }

    sb.append(text);
  }

  private String replaceNonBreakingSpaceWithOrdinarySpace(String s)
  {
    // Translate.decode changes &nbsp; into char(160) instead of char 32
    return s.replace((char) 160, (char) 32);
  }

  private boolean isPreTag(Tag t)
  {
    return t.getTagName().equals("PRE");
  }

  private void processListItem(Tag t)
  {
    if(!listStack.isEmpty())
    {
      ListInfo listInfo = listStack.peek();

      // Indent two spaces for each enclosing list level
      for(int i = 1, n = listStack.size(); i < n; i ++)
        sb.append("  ");

      sb.append(listInfo.getItemBullet());
    }
  }

  private void processImage(ImageTag ti)
  {
    String src = ti.getAttribute("ALT");

    if ((src != null) && (src.length() > 0))
    {
      sb.append(" [").append(src).append("] ");
    }

    src = ti.getImageURL();
    sb.append(src).append('\n');
  }

  private void processLink(LinkTag lt)
  {
    String src = lt.getAttribute("HREF");

    if ((src != null) && !src.equalsIgnoreCase(lt.getLinkText()))
    {
      sb.append(" (").append(src).append(") ");
    }
  }

  /**
   * If the tag breaks the flow of the text, then add a line break.
   *
   * @param t The tag being processed. Add any special formating depending on
   *          the tag id here.
   */
  public void visitTag(Tag t)
  {
    // Break flow
    if (t.breaksFlow())
    {
      visitStringNode(new TextNode("\n"));
    }

    if (isPreTag(t))
    {
      preTagBeingProcessed = true;
    }

    if(!preTagBeingProcessed)
    {
      String tagName = t.getTagName();
      if("LI".equals(tagName))
        processListItem(t);
      else if("IMG".equals(tagName))
        processImage((ImageTag)t);
      else if("UL".equals(tagName) || "OL".equals(tagName))
        listStack.push(new ListInfo(t));
      else if("A".equals(tagName))
        processLink((LinkTag)t);
    }
  }

  /**
   * Override here to add break for block elements.
   *
   * @param t The tag being processed. Add any special formating depending on
   *          the tag id here.
   */
  public void visitEndTag(Tag t)
  {
     if (t.breaksFlow())
        visitStringNode(new TextNode("\n"));

    String tagName = t.getTagName();
    if(("UL".equals(tagName) || "OL".equals(tagName)) && !listStack.isEmpty())
      listStack.pop();
    else if(isPreTag(t))
      preTagBeingProcessed = false;
  }

  public static void main(String []args) throws ParserException
  {
    // for testing only:
    Parser parser = new Parser();
    String html = "<H1>Heading</H1>Text<IMG SRC=\"myimg.jpg\" ALT=\"My Image\"><BR><BR>"+
                  "<OL><LI>one<LI>Two<LI>Three</OL>";
    parser.setInputHTML(html);
    TextRenderingVisitor renderer = new TextRenderingVisitor();
    parser.visitAllNodesWith(renderer);
    String output = renderer.getRenderedText();

    System.out.println(output);
  }
}
