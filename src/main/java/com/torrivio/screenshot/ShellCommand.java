/*
 * Runs shell commands by piping them into a new sh or su process. runCommandOnce writes each
 * command and a final exit, drains the merged output until end of stream and returns the exit
 * code. A lazily created singleton holds a long-lived non-root sh process's streams, which
 * releaseInstance ends by sending exit and closing them. The static run methods do not use the
 * singleton.
 */
package com.torrivio.screenshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ShellCommand {
	private DataOutputStream mNonRootDataOutputStream;
	private DataInputStream mNonRootDataInputStream;
	private DataOutputStream mRootDataOutputStream;
	private DataInputStream mRootDataInputStream;

	public static enum UserTypeForRunCommandInShell {
		ROOT, NONROOT
	}

	private static ShellCommand mShellCommand = null;

	/**
	 * Created on first call, which also starts its sh process; no locking is done.
	 */
	public static ShellCommand getInstance() {
		if (mShellCommand == null)
			mShellCommand = new ShellCommand();
		return mShellCommand;
	}

	/**
	 * Calling this with no instance yet first creates one, starting a shell only to end it.
	 */
	public static void releaseInstance() {
		getInstance().releaseShell();
	}

	private void releaseShell() {
		try {
			mNonRootDataOutputStream.writeBytes("exit\n");
			mNonRootDataOutputStream.flush();
			mNonRootDataOutputStream.close();
			mNonRootDataInputStream.close();
			if (mRootDataOutputStream != null) {
				mRootDataOutputStream.writeBytes("exit\n");
				mRootDataOutputStream.flush();
				mRootDataOutputStream.close();
				mRootDataInputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ShellCommand() {
		createShellInstances();
	}

	private void createShellInstances() {
		createNonRootShellInstance();
	}

	/**
	 * Closes any earlier streams before starting a new sh; stderr is merged into stdout so one
	 * stream carries all output.
	 */
	private void createNonRootShellInstance() {
		try {
			if (mNonRootDataOutputStream != null)
				mNonRootDataOutputStream.close();
			if (mNonRootDataInputStream != null)
				mNonRootDataInputStream.close();
			Process process = new ProcessBuilder().command("sh")
					.redirectErrorStream(true).start();
			mNonRootDataOutputStream = new DataOutputStream(
					process.getOutputStream());
			mNonRootDataInputStream = new DataInputStream(
					process.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int runShellCommandsUnderRoot(String... commands) {
		return runCommandOnce(UserTypeForRunCommandInShell.ROOT, commands);
	}

	public static int runShellCommandsUnderNonRoot(String... commands) {
		return runCommandOnce(UserTypeForRunCommandInShell.NONROOT, commands);
	}

	/**
	 * Returns the shell's exit code; a NumberFormatException gives -1 and any other exception
	 * gives 255.
	 */
	public static int runCommandOnce(
			UserTypeForRunCommandInShell userType,
			String... commands) {
		Process process = null;
		try {
			String cmd = "";
			if (userType == UserTypeForRunCommandInShell.NONROOT) {
				cmd = "sh";
			} else {
				cmd = "su";
			}

			process = new ProcessBuilder().command(cmd).redirectErrorStream(
					true).start();
			DataOutputStream tmpDataOutputStream = new DataOutputStream(
					process.getOutputStream());

			for (String tmpCommand : commands) {
				tmpDataOutputStream.writeBytes(tmpCommand + "\n");
			}
			// The trailing exit ends the shell, so the drain loop below reaches end of stream.
			tmpDataOutputStream.writeBytes("exit\n");
			tmpDataOutputStream.flush();
			// The merged output is drained, so the child never blocks on a full pipe.
			byte[] buf = new byte[1024];
			while (process.getInputStream().read(buf) != -1) {
			}

			int exitValue = -1;
			exitValue = process.waitFor();

			return exitValue;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// By now the process has normally exited; destroy also ends it when an exception
			// interrupted the run.
			if (process != null)
				process.destroy();
		}
		return 255;
	}
}
