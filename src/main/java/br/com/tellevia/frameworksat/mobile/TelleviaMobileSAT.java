/*
 * Sends commands to a SAT fiscal device over USB and returns the device's replies as strings.
 * Every command method follows the same pipeline: it logs entry through UTIL, opens the USB link
 * if it is not already connected, asks SAT to build the request text, writes it, reads the reply
 * with a command-specific wait value, strips the reply framing and returns through UTIL's exit
 * logger. The three helper objects are shared by all calls, and the USB link stays open between
 * calls. The link is closed only when a command throws, so the next call reopens it.
 */
package br.com.tellevia.frameworksat.mobile;

import android.content.Context;

import br.com.tellevia.frameworksat.geral.Sat;
import br.com.tellevia.frameworksat.geral.Usb;
import br.com.tellevia.frameworksat.geral.Utils;

/**
 * <h1><b>Framework SAT Mobile <i>(Android)</i>
 */
public class TelleviaMobileSAT
{
	/**
	 * Command builder; together with USB and UTIL it is assigned once in the constructor and is
	 * non-null for the object's whole life.
	 */
	private Sat SAT = null;
	private Usb USB = null;
	private Utils UTIL = null;
	/**
	 * The three version parts are formatted by regRetornarVersaoDriver and are not read anywhere
	 * else.
	 */
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 1;
	private static final int BUILD_VERSION = 4;

	/**
	 * Log level passed to the entry and exit logging of every public method.
	 */
	private static final int LVL_MAIN = 1;
	/**
	 * Deeper log level, used only when auditing an exception caught during send or receive.
	 */
	private static final int LVL_FUNC = 2;

	/**
	 * SAT and UTIL are built before USB, which needs the Android Context. If the Usb constructor
	 * throws, the exception propagates and no usable object is returned. The device link is not
	 * opened here; each command opens it on demand.
	 */
	public TelleviaMobileSAT(Context context) throws Exception	{
		SAT = new Sat();
		UTIL = new Utils();
		USB = new Usb(context);
	}

	/***
	 * Retorna a versao do driver no formato "major.minor.build"
	 */
	public String regRetornarVersaoDriver() {
		// Logs entry with an empty argument string, because this method talks to no device and
		// takes no parameters.
		UTIL.fnAbrirFuncao("regRetornarVersaoDriver",LVL_MAIN,"");

		String pszRetorno = "";

		// Each part is zero-padded to two digits, so 1, 1 and 4 become "01.01.04".
		pszRetorno = String.format("%02d.%02d.%02d", MAJOR_VERSION, MINOR_VERSION, BUILD_VERSION);

		return UTIL.fnSairFuncao("regRetornarVersaoDriver", LVL_MAIN, pszRetorno);
	}

	/**
	 * Activates the device. Like every command below, it returns the unframed reply, or null when
	 * no request was built or the write or read returned zero or less.
	 */
	public String AtivarSAT(	int numeroSessao,
								int subComando,
								String codigoDeAtivacao,
								String CNPJ,
								int cUF) throws Exception
	{
		// Numeric arguments are turned into strings by concatenating them with "", so the log
		// receives every parameter as text.
		UTIL.fnAbrirFuncao("AtivarSAT", LVL_MAIN, "" + numeroSessao, "" + subComando, codigoDeAtivacao, CNPJ, "" + cUF);

		// Starts at -1 so that "nothing happened yet" counts as failure under the > 0 tests below.
		// The variable holds the write result first and then the read result.
		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		// Filled in place by fnLerDados; its contents are only used when the read returns a
		// positive value.
		StringBuffer strRetorno = new StringBuffer();

		try {
			// abre a comunicacao USB caso ainda nao esteja conectado
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// A null request skips the whole exchange, leaving pszRetorno null.
			pszEnvioXML = SAT.fnAtivarSAT(numeroSessao, subComando, codigoDeAtivacao, CNPJ, cUF);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				// The read happens only after a positive write result. A zero or negative result
				// skips it silently, without an exception.
				if (iRetorno > 0) {
					// 1800000 is the largest wait value in the class and is shared with
					// AssociarAssinatura and AtualizarSoftwareSAT. It is 450 times the 4000 used
					// for a sale.
					iRetorno = USB.fnLerDados(1800000, strRetorno);
					if (iRetorno > 0) {
						// Removes the command framing from the raw reply before it is handed back.
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			// Closing the link first forces the next call's fnConexao check to start a fresh
			// connection. The exception is then audited and rethrown unchanged, so on this path
			// the entry log gets no matching fnSairFuncao.
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		// The final result is routed through the exit logger, even when it is null.
		return UTIL.fnSairFuncao("AtivarSAT", LVL_MAIN, pszRetorno);
	}

	/**
	 * Sends a certificate to the device with the activation code. It waits up to 300000, the same
	 * value used by ExtrairLogs and BloquearSAT.
	 */
	public String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado) throws Exception
	{
		UTIL.fnAbrirFuncao("ComunicarCertificadoICPBRASIL", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, certificado);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// The certificate text is passed to the builder without any local check, and it also
			// appears in the entry log above.
			pszEnvioXML = SAT.fnComunicarCertificadoICPBRASIL(numeroSessao, codigoDeAtivacao, certificado);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(300000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("ComunicarCertificadoICPBRASIL", LVL_MAIN, pszRetorno);
	}

	/**
	 * Sends sale data and returns the device's unframed reply. Its read wait of 4000 is the
	 * second-shortest in the class, after the 2000 used by CancelarUltimaVenda and ConsultarSAT.
	 */
	public String EnviarDadosVenda(	int numeroSessao, String codigoDeAtivacao, String dadosVenda) throws Exception
	{
		UTIL.fnAbrirFuncao("EnviarDadosVenda", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, dadosVenda);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// dadosVenda is forwarded as given; any building or validation of the request happens
			// inside SAT.
			pszEnvioXML = SAT.fnEnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(4000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("EnviarDadosVenda", LVL_MAIN, pszRetorno);
	}

	/**
	 * Cancels the last sale, identified by chave together with the cancellation data. It uses the
	 * short 2000 wait.
	 */
	public String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento) throws Exception
	{
		UTIL.fnAbrirFuncao("CancelarUltimaVenda", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// All four arguments go to the builder in the same order they were logged.
			pszEnvioXML = SAT.fnCancelarUltimaVenda(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(2000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("CancelarUltimaVenda", LVL_MAIN, pszRetorno);
	}

	/**
	 * Queries the device using only a session number; it is the only command here without an
	 * activation code.
	 */
	public String ConsultarSAT(int numeroSessao) throws Exception
	{
		UTIL.fnAbrirFuncao("ConsultarSAT", LVL_MAIN, "" + numeroSessao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// The request depends on numeroSessao alone, so the reply text is the only thing the
			// device contributes.
			pszEnvioXML = SAT.fnConsultarSAT(numeroSessao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(2000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("ConsultarSAT", LVL_MAIN, pszRetorno);
	}

	/**
	 * Runs the end-to-end test with sale data. It is the only command whose reply is
	 * post-processed a second time before it is returned.
	 */
	public String TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) throws Exception
	{
		UTIL.fnAbrirFuncao("TesteFimAFim", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, dadosVenda);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			pszEnvioXML = SAT.fnTesteFimAFim(numeroSessao, codigoDeAtivacao, dadosVenda);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					// Waits up to 30000, which is more than a normal sale's 4000 for the same kind
					// of input.
					iRetorno = USB.fnLerDados(30000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
						// Applied only after a successful read, so a failed exchange still returns
						// null rather than a processed empty reply.
						pszRetorno = UTIL.fnRespostaTesteFimAFim(pszRetorno);
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("TesteFimAFim", LVL_MAIN, pszRetorno);
	}

	/**
	 * Requests the device's operational status, with a read wait of 3000.
	 */
	public String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) throws Exception
	{
		UTIL.fnAbrirFuncao("ConsultarStatusOperacional", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// Only the session number and activation code shape this request.
			pszEnvioXML = SAT.fnConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(3000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("ConsultarStatusOperacional", LVL_MAIN, pszRetorno);
	}

	/**
	 * Both session numbers are forwarded to the builder separately: numeroSessao as for every
	 * command, and cNumeroDeSessao as an extra argument.
	 */
	public String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao) throws Exception
	{
		UTIL.fnAbrirFuncao("ConsultarNumeroSessao", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, "" + cNumeroDeSessao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			pszEnvioXML = SAT.fnConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, cNumeroDeSessao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					// The wait of 20000 is shared with ConfigurarInterfaceDeRede, DesbloquearSAT
					// and TrocarCodigoDeAtivacao.
					iRetorno = USB.fnLerDados(20000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("ConsultarNumeroSessao", LVL_MAIN, pszRetorno);
	}

	/**
	 * Sends network interface configuration data to the device and returns the unframed reply.
	 */
	public String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao) throws Exception
	{
		UTIL.fnAbrirFuncao("ConfigurarInterfaceDeRede", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, dadosConfiguracao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// dadosConfiguracao is forwarded untouched; this class does not inspect configuration
			// content.
			pszEnvioXML = SAT.fnConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dadosConfiguracao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(20000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("ConfigurarInterfaceDeRede", LVL_MAIN, pszRetorno);
	}

	/**
	 * Associates a signature with a CNPJ value. It uses the longest wait, the same as activation.
	 */
	public String AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) throws Exception
	{
		UTIL.fnAbrirFuncao("AssociarAssinatura", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// CNPJvalue and assinaturaCNPJs are passed in that order; swapping them here would
			// change the request without any local error.
			pszEnvioXML = SAT.fnAssociarAssinatura(numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(1800000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("AssociarAssinatura", LVL_MAIN, pszRetorno);
	}

	/**
	 * Triggers a software update on the device, again with the longest wait of 1800000.
	 */
	public String AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao) throws Exception
	{
		UTIL.fnAbrirFuncao("AtualizarSoftwareSAT", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// Only the session number and activation code are sent; any update content is not
			// supplied by this class.
			pszEnvioXML = SAT.fnAtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(1800000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("AtualizarSoftwareSAT", LVL_MAIN, pszRetorno);
	}

	/**
	 * Requests the device logs, waiting up to 300000 for what may be a large reply.
	 */
	public String ExtrairLogs(int numeroSessao, String codigoDeAtivacao) throws Exception
	{
		UTIL.fnAbrirFuncao("ExtrairLogs", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			pszEnvioXML = SAT.fnExtrairLogs(numeroSessao, codigoDeAtivacao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(300000, strRetorno);
					if (iRetorno > 0) {
						// The whole log arrives through the single StringBuffer and is returned as
						// one string.
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("ExtrairLogs", LVL_MAIN, pszRetorno);
	}

	/**
	 * Blocks the device, waiting up to 300000 for the reply.
	 */
	public String BloquearSAT(int numeroSessao, String codigoDeAtivacao) throws Exception
	{
		UTIL.fnAbrirFuncao("BloquearSAT", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// The request is built from the same two inputs as DesbloquearSAT; only the builder
			// method differs.
			pszEnvioXML = SAT.fnBloquearSAT(numeroSessao, codigoDeAtivacao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(300000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("BloquearSAT", LVL_MAIN, pszRetorno);
	}

	/**
	 * Unblocks the device, with the shorter wait of 20000.
	 */
	public String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao) throws Exception
	{
		UTIL.fnAbrirFuncao("DesbloquearSAT", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// A failure in the builder or on the link is handled by the shared catch path: the
			// link is closed, the error is audited and the exception is rethrown.
			pszEnvioXML = SAT.fnDesbloquearSAT(numeroSessao, codigoDeAtivacao);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					iRetorno = USB.fnLerDados(20000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		return UTIL.fnSairFuncao("DesbloquearSAT", LVL_MAIN, pszRetorno);
	}

	/**
	 * Changes the activation code. opcao, the new code and its confirmation are forwarded without
	 * any local comparison or range check.
	 */
	public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo, String confNovoCodigo) throws Exception
	{
		// The current code, the new code and the confirmation code all appear as plain arguments
		// in the entry log.
		UTIL.fnAbrirFuncao("TrocarCodigoDeAtivacao", LVL_MAIN, "" + numeroSessao, codigoDeAtivacao, "" + opcao, novoCodigo,
				confNovoCodigo);

		int iRetorno = -1;
		String pszRetorno = null;
		String pszEnvioXML = null;
		StringBuffer strRetorno = new StringBuffer();

		try {
			if (!USB.fnConexao()) {
				USB.fnIniciarComunicacao();
			}
			// Any check that novoCodigo matches confNovoCodigo can only happen inside the builder
			// or on the device, because this method does not compare them.
			pszEnvioXML = SAT.fnTrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigo,
					confNovoCodigo);
			if (pszEnvioXML != null) {
				iRetorno = USB.fnEscreverDados(pszEnvioXML);
				if (iRetorno > 0) {
					// Uses the same 20000 wait as the unblock and network configuration commands.
					iRetorno = USB.fnLerDados(20000, strRetorno);
					if (iRetorno > 0) {
						pszRetorno = UTIL.fnRetirarComandoRetorno(strRetorno.toString());
					}
				}
			}
		} catch (Exception e) {
			USB.fnFecharComunicacao();
			UTIL.fnAuditar("Erro ao enviar e receber comando: " + e.getMessage(), LVL_FUNC);
			throw e;
		}

		// As in every command, a null result means the exchange did not complete, while an
		// exception means the link was closed and must be reopened on the next call.
		return UTIL.fnSairFuncao("TrocarCodigoDeAtivacao", LVL_MAIN, pszRetorno);
	}
}
