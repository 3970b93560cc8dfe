package com.MilaTor.av;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanner that runs a command on the file. The scanner URL is
 * <code>command://</code> followed by the command line (arguments separated
 * by spaces, double quotes around arguments holding spaces); the path of the
 * file is added as the last argument. An exit value of 0 means the file is
 * clean, any other value (infected, or the scanner failed) refuses the file.
 * The output of the command is the scanner report.
 */
public class CommandLineScanner implements VirusScanner
	{
	/** URL scheme of this scanner. */
	public static final String SCHEME = "command";

	static
		{ ScannerFactory.registerScanner(SCHEME, CommandLineScanner.class); }

	private final List<String> command;
	private String report = "";

	/**
	 * @param scannerUrl <code>command://</code> and the command line.
	 */
	public CommandLineScanner(String scannerUrl)
		{
		String cmdLine = scannerUrl;
		if (cmdLine.startsWith(SCHEME + "://"))
			{ cmdLine = cmdLine.substring(SCHEME.length() + 3); }
		command = splitCommand(cmdLine);
		if (command.isEmpty())
			{ throw new IllegalArgumentException("No command in scanner URL: " + scannerUrl); }
		}

	/**
	 * splits a command line into arguments at spaces outside double quotes.
	 */
	private static List<String> splitCommand(String cmdLine)
		{
		List<String> args = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false, inArg = false;
		for (char c : cmdLine.toCharArray())
			{
			if (c == '"')
				{
				quoted = !quoted;
				inArg = true;
				}
			else if (Character.isWhitespace(c) && !quoted)
				{
				if (inArg)
					{ args.add(arg.toString()); }
				arg.setLength(0);
				inArg = false;
				}
			else
				{
				arg.append(c);
				inArg = true;
				}
			}
		if (inArg)
			{ args.add(arg.toString()); }
		return args;
		}

	@Override
	public boolean scan(File file)
		{
		List<String> cmd = new ArrayList<String>(command);
		cmd.add(file.getAbsolutePath());
		try
			{
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			p.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream())
				{ in.transferTo(out); }
			int exitValue = p.waitFor();
			report = out.toString().trim();
			return exitValue != 0;
			}
		catch (IOException e)
			{
			report = "Running virus scanner " + cmd + ": " + e;
			return true;
			}
		catch (InterruptedException e)
			{
			Thread.currentThread().interrupt();
			report = "Virus scan of " + file.getAbsolutePath() + " interrupted";
			return true;
			}
		}

	@Override
	public String getScannerReport()
		{ return report; }
	}
