package com.MilaTor.htmlparser;

import com.MilaTor.string.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes style tags, javascript and unwanted html
 * introduced by Word, Excel and PowerPoint
 */
public class OfficeHtmlCleaner
{
    private static Pattern patterns[] =
    {
        //MSO Header outputs after meta tag
        Pattern.compile("(<meta\\s*[^>]*\\s*>)|(<\\s*link\\s* href=\"file:[^>]*\\s*>)|(</?\\s*\\w+:[^>]*\\s*>)",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
        //Remove all external and internal style blocks
        Pattern.compile("(?:<style([^>]*)>([\\s\\S]*?)</style>|<link\\s+(?=[^>]*rel=['\"]?stylesheet)([^>]*?href=(['\"])([^>]*?)\\4[^>/]*)/?>)",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
        //MSO-Specific Tags
        Pattern.compile("(class=\"Mso[^\"]*\")",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
        //MSO-Specific Styles
        Pattern.compile("(style=\"[^\"]*mso-[^;][^\"]*\")|(style=\"margin:\\s*[^;\"]*;\")",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
        //JavaScript Code
        Pattern.compile("(<\\s*script[^>]*>([\\s\\S]*?)<\\\\?/\\s*script\\s*>)|(<\\s*script\\b[^<>]*>?)|(<[^>]*=\\s*([\"'])\\s*javascript:[^>]*?\\5[^>]*>)",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
        //MSO Namespaced Tags
        Pattern.compile("<(/?)o\\:p[^>]*>",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
        //MSPowerPoint Bullet <span> tag - we don't want this
        Pattern.compile("(<span[^>]*>([\\s\\u00a0\\uc2a0]*|&nbsp;)</span[^>]*>)",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
        //MSWord Paragraph spacer tags and MsWord Bullet <p> tag
        Pattern.compile("(<p[^>]*>([\\s\\u00a0\\uc2a0]*|&nbsp;)</p[^>]*>)|(<p[^>]*>\\s*<font[^>]*>\\s*(&nbsp;|\\\\u00A0)*\\s*</\\s*font\\s*>\\s</p[^>]*>)",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE),
    };

    public static  String stripOfficeHtml(String s)
    {
        if(StringUtil.isEmpty(s)) return null;
        for (Pattern pattern : patterns)
        {
            Matcher m = pattern.matcher(s);
            if(m.find()) s = m.replaceAll("");
        }
        return s.trim();
    }
    public static boolean appearsToBeOfficeHtml(String s)
    {
        if(StringUtil.isEmpty(s)) return false;
        if(     (s.indexOf("class=\"Mso") >= 0) ||
                (s.indexOf("mso-") >= 0) ||
                (s.indexOf("<!--[if") >= 0) ||
                (s.indexOf(" gte mso ") >= 0) ||
                (s.indexOf("<!--[endif]-->") >= 0)
          ) return true;
        else return false;
    }
}
