/*
 * Sends four kinds of report email, each through its own public method that repeats the same
 * steps. Each method picks a body sentence by whether fileName is empty and builds the subject
 * from env, a report title and CommonUtil.getDateTime(). It then creates a new SMTP sender and a
 * multipart message with an HTML body part and, when a path is given, the file as an attachment.
 * After sending, it deletes the file. Any exception is caught and logged, so callers get no sign
 * of failure.
 */
package com.jalradex.util;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * This class is used to send the notifications via email.
 */
public class EmailUtil {

	private static final Logger LOG = LoggerFactory.getLogger(EmailUtil.class);
	private JavaMailSender mailSender;
	private SimpleMailMessage mailNotificationMsg;

	public JavaMailSender getMailSender() {
		return mailSender;
	}

	public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}

	public SimpleMailMessage getMailNotificationMsg() {
		return mailNotificationMsg;
	}

	public void setMailNotificationMsg(SimpleMailMessage mailNotificationMsg) {
		this.mailNotificationMsg = mailNotificationMsg;
	}

	/**
	 * 
	 * Returns new instance of MultiPart
	 * 
	 * @return MultiPart
	 * 
	 */
	private MimeMultipart getMultiPart() {
		return new MimeMultipart();
	}

	/**
	 * 
	 * Returns new instance of MimeBodyPart
	 * 
	 * @return MimeBodyPart
	 * @throws Exception
	 * 
	 */

	private MimeBodyPart getMimeBodyPart() throws Exception {

		// Any failure while building the part is rethrown as a plain Exception with the original
		// as its cause, which the callers' catch blocks then log.
		try {
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			// The inline disposition makes mail clients show this part as the message text rather
			// than as a separate attachment.
			mimeBodyPart.setDisposition("inline");
			return mimeBodyPart;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 *
	 * 
	 * This is used to email the List of Nodes which are marked for Future
	 * Archival
	 * 
	 */
	public void emailNodesForFutureArchival(List<String> emailIds, String fileName, String env) {

		// Every step below runs inside this try, so a null list, an unreadable file or a refused
		// connection all end in the log line at the catch instead of reaching the caller.
		try {
			LOG.info("Inside Send Email Function:: Start");
			String content = "";
			String subject = "";
			// Only the exact empty string selects the "no documents" text. A null fileName takes
			// the else branch, then throws NullPointerException at new File(fileName), which the
			// catch below logs.
			if ("".equals(fileName)) {
				content = "There are no documents to be archived in near future";
			} else {
				content = "Attached is the list of documents to be archived.";
			}
			// env is prepended with no separator, so any space or dash must be part of env. The
			// timestamp uses the dd-MMM-yyyy_hh:mm a pattern.
			subject = env + "MIKHUB Future Archival Documents Summary Report" + " - " + CommonUtil.getDateTime();
			
			// A fresh sender is built on every call with a fixed host and port 25, so no
			// connection state carries over between emails.
			JavaMailSenderImpl sender = new JavaMailSenderImpl();
			sender.setHost("mailhost.example");
			sender.setPort(25);

			// These are the sender's own live Properties. They must be filled before
			// createMimeMessage, which builds the mail session from them.
			Properties props = sender.getJavaMailProperties();

			// No authentication and no STARTTLS, so the message goes to the relay as plain SMTP.
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.auth", "false");
			props.put("mail.smtp.starttls.enable", "false");
			props.put("mail.debug", "false");

			MimeMessage mimeMessage = sender.createMimeMessage();
			// use the true flag to indicate you need a multipart message
			MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true);
			// A presized array makes toArray fill this array and return it. Each list entry
			// becomes one To address.
			String[] toEmailIds = new String[emailIds.size()];
			toEmailIds = emailIds.toArray(toEmailIds);
			mimeMessageHelper.setTo(toEmailIds);
			mimeMessageHelper.setSubject(subject);
			mimeMessageHelper.setFrom("it-support@mailhost.example");
			
			MimeMultipart multipart = getMultiPart();
			MimeBodyPart mimeBodyPart = getMimeBodyPart();
			// The body is sent as HTML in UTF-8 even though the chosen sentences contain no
			// markup.
			mimeBodyPart.setContent(content, "TEXT/HTML; CHARSET=UTF-8");
			multipart.addBodyPart(mimeBodyPart);
			// attach the file to the message
			LOG.info("File Path::" + fileName);
			// The same File object supplies the attachment's display name and the path deleted
			// after sending.
			File f = new File(fileName);
			// Without a path the message carries only the body part.
			if (fileName != null && !fileName.isEmpty()) {
				MimeBodyPart attachPart = new MimeBodyPart();
				// FileDataSource reads the file when the message is written out during send, so
				// the file must still exist until that call returns.
				DataSource source = new FileDataSource(fileName);
				attachPart.setDataHandler(new DataHandler(source));
				// Only the base name is shown to recipients, not the directory path.
				attachPart.setFileName(f.getName());
				multipart.addBodyPart(attachPart);
			}
			// The multipart becomes the message content, while the To, Subject and From headers
			// set through the helper are kept.
			mimeMessage.setContent(multipart);
			sender.send(mimeMessage);
			// This line is reached only if send did not throw, so a failed send leaves the report
			// file on disk. The boolean result of delete is ignored.
			f.delete();
			LOG.info("Inside Send Email Function:: Mail Sent");
		} catch (Exception e) {
			// Only the exception message is logged, at info level, without the stack trace.
			LOG.info("Error while sending email" + e.getMessage());
		}
	}

	/**
	 * 
	 * 
	 * This is used to email the List of archived documents
	 * 
	 */

	public void emailArchivedDocsReport(List<String> emailIds, String fileName, String env) {

		// This method follows the same steps as the future archival email. Only the log text, body
		// sentences and subject title differ.
		try {
			LOG.info("Inside Send Email Function:: Start");
			String content = "";
			String subject = "";
			// As in the other methods, only an empty string gives the "no documents" text, and
			// null ends in a logged NullPointerException.
			if ("".equals(fileName)) {
				content = "There are no archvied documents in Mik Hub.";
			} else {
				content = "Attached is the list of archived documents.";
			}
			subject = env + "MIKHUB Archived Documents Summary Report" + " - " + CommonUtil.getDateTime();
			JavaMailSenderImpl sender = new JavaMailSenderImpl();
			sender.setHost("mailhost.example");
			sender.setPort(25);

			// The properties are set before createMimeMessage below, so the session is built with
			// them.
			Properties props = sender.getJavaMailProperties();

			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.auth", "false");
			props.put("mail.smtp.starttls.enable", "false");
			props.put("mail.debug", "false");

			MimeMessage mimeMessage = sender.createMimeMessage();
			// use the true flag to indicate you need a multipart message
			MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true);
			String[] toEmailIds = new String[emailIds.size()];
			toEmailIds = emailIds.toArray(toEmailIds);
			mimeMessageHelper.setTo(toEmailIds);
			mimeMessageHelper.setSubject(subject);
			mimeMessageHelper.setFrom("it-support@mailhost.example");
			
			MimeMultipart multipart = getMultiPart();
			MimeBodyPart mimeBodyPart = getMimeBodyPart();
			mimeBodyPart.setContent(content, "TEXT/HTML; CHARSET=UTF-8");
			multipart.addBodyPart(mimeBodyPart);
			// attach the file to the message
			LOG.info("File Path::" + fileName);
			File f = new File(fileName);
			if (fileName != null && !fileName.isEmpty()) {
				MimeBodyPart attachPart = new MimeBodyPart();
				// The file is read during send, so it has to stay in place until the delete after
				// sending.
				DataSource source = new FileDataSource(fileName);
				attachPart.setDataHandler(new DataHandler(source));
				attachPart.setFileName(f.getName());
				multipart.addBodyPart(attachPart);
			}
			mimeMessage.setContent(multipart);
			sender.send(mimeMessage);
			// The file is deleted only after a successful send.
			f.delete();
			LOG.info("Inside Send Email Function:: Mail Sent");
		} catch (Exception e) {
			LOG.info("Error while sending email" + e.getMessage());
		}

	}

	/**
	 * 
	 * 
	 * This is used to email the List of documents available in the document
	 * library
	 * 
	 */

	public void emailDocLibDocsDetailReport(List<String> emailIds, String fileName, String env) {
		// This method follows the same steps as the other report emails, with its own log prefix
		// so its entries can be told apart.
		try {
			LOG.info("Inside Send Email Function of Doc Lib:: Start");
			String content = "";
			String subject = "";
			if ("".equals(fileName)) {
				content = "There are no documents available in MIKHUB document library";
			} else {
				content = "Attached is the list of documents available in document library.";
			}
			// The subject is env, then the document library title, then the time in the
			// dd-MMM-yyyy_hh:mm a pattern.
			subject = env + "MIKHUB Documents Summary Report" + " - " + CommonUtil.getDateTime();
			JavaMailSenderImpl sender = new JavaMailSenderImpl();
			sender.setHost("mailhost.example");
			sender.setPort(25);

			Properties props = sender.getJavaMailProperties();

			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.auth", "false");
			props.put("mail.smtp.starttls.enable", "false");
			props.put("mail.debug", "false");

			MimeMessage mimeMessage = sender.createMimeMessage();
			// use the true flag to indicate you need a multipart message
			MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true);
			String[] toEmailIds = new String[emailIds.size()];
			toEmailIds = emailIds.toArray(toEmailIds);
			mimeMessageHelper.setTo(toEmailIds);
			mimeMessageHelper.setSubject(subject);
			mimeMessageHelper.setFrom("it-support@mailhost.example");
			MimeMultipart multipart = getMultiPart();
			MimeBodyPart mimeBodyPart = getMimeBodyPart();
			mimeBodyPart.setContent(content, "TEXT/HTML; CHARSET=UTF-8");
			multipart.addBodyPart(mimeBodyPart);
			// attach the file to the message
			LOG.info("File Path::" + fileName);
			File f = new File(fileName);
			// With an empty path no attachment is added, and the delete below then targets an
			// empty path.
			if (fileName != null && !fileName.isEmpty()) {
				MimeBodyPart attachPart = new MimeBodyPart();
				DataSource source = new FileDataSource(fileName);
				attachPart.setDataHandler(new DataHandler(source));
				attachPart.setFileName(f.getName());
				multipart.addBodyPart(attachPart);
			}
			mimeMessage.setContent(multipart);
			sender.send(mimeMessage);
			// A failed send jumps to the catch before this line, so the report file remains.
			f.delete();
			LOG.info("Inside Send Email Function of Doc Lib:: Mail Sent");
		} catch (Exception e) {
			LOG.info("Error while sending email" + e.getMessage());
		}

	}

	/**
	 * 
	 * 
	 * This is used to email the List of documents archived today
	 * 
	 */

	public void emailJustArchivedNodes(List<String> emailIds, String fileName, String env) {

		// This method follows the same steps as the other report emails. Only the texts and the
		// log prefix differ.
		try {
			LOG.info("Inside Send Email Function of Just archived docs:: Start");
			String content = "";
			String subject = "";
			if ("".equals(fileName)) {
				content = "No documents archived today";
			} else {
				content = "Attached is the list of documents archived today.";
			}
			// The subject is env, then the just-archived title, then the send time to the minute
			// from CommonUtil.getDateTime().
			subject = env + "MIKHUB Just Archived Documents Summary Report" + " - " + CommonUtil.getDateTime();
			JavaMailSenderImpl sender = new JavaMailSenderImpl();
			sender.setHost("mailhost.example");
			sender.setPort(25);

			Properties props = sender.getJavaMailProperties();

			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.auth", "false");
			props.put("mail.smtp.starttls.enable", "false");
			props.put("mail.debug", "false");

			MimeMessage mimeMessage = sender.createMimeMessage();
			// use the true flag to indicate you need a multipart message
			MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, true);
			String[] toEmailIds = new String[emailIds.size()];
			toEmailIds = emailIds.toArray(toEmailIds);
			mimeMessageHelper.setTo(toEmailIds);
			mimeMessageHelper.setSubject(subject);
			mimeMessageHelper.setFrom("it-support@mailhost.example");
			MimeMultipart multipart = getMultiPart();
			MimeBodyPart mimeBodyPart = getMimeBodyPart();
			mimeBodyPart.setContent(content, "TEXT/HTML; CHARSET=UTF-8");
			multipart.addBodyPart(mimeBodyPart);
			// attach the file to the message
			LOG.info("File Path::" + fileName);
			File f = new File(fileName);
			// The attachment is added only for a non-empty path, and its content is read from disk
			// when send runs.
			if (fileName != null && !fileName.isEmpty()) {
				MimeBodyPart attachPart = new MimeBodyPart();
				DataSource source = new FileDataSource(fileName);
				attachPart.setDataHandler(new DataHandler(source));
				attachPart.setFileName(f.getName());
				multipart.addBodyPart(attachPart);
			}
			mimeMessage.setContent(multipart);
			sender.send(mimeMessage);
			// The file is removed only once send has returned without an exception.
			f.delete();
			LOG.info("Inside Send Email Function of Just archived docs:: Mail Sent");
		} catch (Exception e) {
			LOG.info("Error while sending email" + e.getMessage());
		}
	}

}
