package info.obsanix.sally4.mhw.compilers.latexml;

/**
 * What a LaTeXML worker answers for a compile (in JSON): the file, its output file (destination),
 * the status (see Compilers), the output (result) and the messages (log).
 */
public class LaTeXMLStatus {
	String filePath;
	String destination;
	int status;
	String result;
	String log;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}
}
