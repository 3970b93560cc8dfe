package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides a web page to edit the header and footer of the public
 * pages: the files named by the DefaultHeaderFile and DefaultFooterFile
 * settings in the custom folder of the user's language.
 */
public class ChangeHeader extends CalServlet {
	/** The settings naming the files edited here, with the caption of each. */
	private static final String[][] FILES = {
		{"DefaultHeaderFile", "HeaderFile", "HeaderText"},
		{"DefaultFooterFile", "FooterFile", "FooterText"}};

	/**
	 * Returns the custom folder language that the header files of this
	 * locale are kept under: the locale's language, or English, which the
	 * pages fall back to (its folder is made when there is none).
	 * @return the language, or null if there is no custom folder for it.
	 */
	protected String getLanguage(final Locale locale, final ServletContext context) {
		for (final String language : new String[] {locale.getLanguage(), "en"}) {
			final String path = context.getRealPath("/custom/" + language);
			if (path != null && (new File(path).isDirectory() || "en".equals(language) && new File(path).mkdirs()))
				return language;
		}
		return null;
	}

	/**
	 * Moves a file that is about to be replaced aside, adding the time to its
	 * name, so that earlier versions are kept.
	 * @throws IOException if the file cannot be renamed.
	 */
	protected void renameOldFile(final File f) throws IOException {
		final String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		final File old = new File(f.getParentFile(), f.getName() + "." + stamp + ".old");
		if (!f.renameTo(old))
			throw new IOException("Unable to rename " + f + " to " + old);
	}

	/**
	 * @return the file for the setting, or null if the setting or the custom folder is missing.
	 */
	private File getFile(final String setting, final Locale locale) {
		final String name = WebApp.getProperty(setting);
		final String language = getLanguage(locale, getServletContext());
		if (StringUtil.isEmpty(name) || language == null)
			return null;
		final String path = getServletContext().getRealPath("/custom/" + language + "/" + name);
		return path == null ? null : new File(path);
	}

	/**
	 * Called when user first comes to the page
	 */
	@Override
	public void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {
		final User user = getUser(req, resp);
		if (user == null)
			return;
		if (!user.checkSystemSecurity("tok_EditConfig")) {
			resp.sendError(403);
			return;
		}
		if (WebApp.isWarFile()) {
			resp.sendRedirect("FeatureNotSupportedInWar.html");
			return;
		}

		final Locale locale = getNegotiatedLocale(req);
		final ResourceBundle bundle = getResourceBundle(locale);
		final PrintWriter pw = getPrintWriter(req, resp);
		setContentType(resp);
		setNoCache(resp);

		pw.println(getHtmlTag(bundle.getLocale().getLanguage())
				+ this.getHeadBlock(bundle.getString("ChangeHeader"), getDijitCSS())
				+ getBodyTag("plain"));
		pw.println(this.getInternalHeader(locale, bundle));
		pw.println(getDijitScriptAMD(locale));
		pw.println("<BR><BR>");
		pw.println("<FORM NAME=frmChangeHeader METHOD=POST ACTION=ChangeHeader.html>");
		pw.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"
				+ bundle.getString("ChangeHeader") + "</TH></TR><TR><TD>");
		pw.println("<TABLE CLASS=WrappedForm>");
		for (final String[] file : FILES) {
			final File f = getFile(file[0], locale);
			pw.print("<TR><TH><LABEL FOR=ID" + file[2] + ">" + bundle.getString(file[1])
					+ "</LABEL></TH><TD>");
			if (f == null) {
				// the file name is set on the configuration page
				pw.print("<A HREF=\"BootStrapConfig.html\">" + bundle.getString(file[0]) + "</A>");
			} else {
				final String text = f.exists()
						? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
				pw.print(htmlEncode(f.getName()) + "<BR><TEXTAREA ID=ID" + file[2] + " NAME=" + file[2]
						+ " ROWS=15 COLS=90>" + htmlEncode(text) + "</TEXTAREA>");
			}
			pw.println("</TD></TR>");
		}
		pw.println("</TABLE></TD></TR><TR><TH Class=Controls>");
		pw.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""
				+ bundle.getString("SaveChanges") + "\">");
		pw.println("</TH></TR></TABLE>");
		pw.println("</FORM>");

		pw.println(UserMenu.getMenuJS(req.getSession(), bundle, user));
		pw.println(this.getSaveMsg(req));
		pw.println("</BODY></HTML>");
		pw.close();
	}

	/**
	 * Called when the user has completed editing the form: each file is
	 * replaced by the text given, or moved aside when the text is empty.
	 */
	@Override
	public void doPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {
		final User user = getUser(req, resp);
		if (user == null)
			return;
		if (!user.checkSystemSecurity("tok_EditConfig")) {
			resp.sendError(403);
			return;
		}
		if (WebApp.getBooleanProperty("DemoMode")) {
			req.setAttribute("SAVE_STATUS", "DEMO_MODE");
			doGet(req, resp);
			return;
		}

		final ParameterParser parser = new ParameterParser(req, "UTF-8");
		final Locale locale = getNegotiatedLocale(req);
		final ResourceBundle bundle = this.getResourceBundle(locale);
		try {
			for (final String[] file : FILES) {
				final File dest = getFile(file[0], locale);
				if (dest == null || !parser.parameterPresent(file[2]))
					continue;
				final String text = parser.getStringParameter(file[2]);
				if (dest.exists())
					renameOldFile(dest);
				if (!StringUtil.isEmpty(text)) {
					final PrintWriter out = new PrintWriter(new OutputStreamWriter(
							new FileOutputStream(dest), "UTF-8"));
					out.print(text);
					out.close();
				}
			}
			req.setAttribute("SAVE_STATUS", "OK");
		} catch (IOException e) {
			new Logger(user, bundle).logBoth("Writing Header", e);
			req.setAttribute("SAVE_STATUS", "FAIL");
		}
		this.doGet(req, resp);
	}
}
