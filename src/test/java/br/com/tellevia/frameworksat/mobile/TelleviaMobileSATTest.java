/*
 * Runs each public command of TelleviaMobileSAT under Robolectric against the SatSimulado shadow
 * and checks two things: the reply string, which is the stub's success line without its enclosing
 * element, and the exact XML the stub last received. Each command test first calls
 * SatSimulado.conectar(), which registers a fresh device and clears ultimoComando and aberturas.
 * Further tests cover empty or null text arguments, a call with no device followed by a
 * reconnection, and an error reply to TesteFimAFim.
 */
package br.com.tellevia.frameworksat.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import br.com.tellevia.frameworksat.geral.Utils;
import br.com.tellevia.frameworksat.stubs.SatSimulado;

@RunWith(RobolectricTestRunner.class)
public class TelleviaMobileSATTest
{
	private static final String CODIGO = "12345678";
	/**
	 * Holds a non-ASCII character and is longer than the stub's 64-byte packets, so the
	 * TesteFimAFim reply, which echoes it, depends on UTF-8 at both ends and spans several
	 * packets.
	 */
	private static final String VENDA = "<CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>16716114000172</CNPJ>"
			+ "<numeroCaixa>001</numeroCaixa></ide><det nItem=\"1\"><prod><xProd>Café</xProd></prod></det></infCFe></CFe>";

	private TelleviaMobileSAT sat;

	@Before
	public void criar() throws Exception
	{
		// Created before any test calls conectar(), so the device is looked up at the first
		// command, not here.
		sat = new TelleviaMobileSAT(RuntimeEnvironment.getApplication());
	}

	/** Confere o retorno e que o SAT recebeu o comando com cada argumento, em ordem. */
	private static void confere(String esperado, String retorno, String comando, String... campos)
	{
		assertEquals(esperado, retorno);
		// Rebuilds the expected XML the way Sat.fnMontarComando lays it out: a root named after
		// the command, then one element per name/value pair, in order.
		StringBuilder xml = new StringBuilder("<" + comando + ">");
		// campos alternates names and values, all as text, so numbers are passed as their decimal
		// string, such as "2".
		for (int i = 0; i < campos.length; i += 2) {
			xml.append("<" + campos[i] + ">" + campos[i + 1] + "</" + campos[i] + ">");
		}
		// ultimoComando holds only the last bulk OUT write, so this checks the command this test
		// just sent.
		assertEquals(xml + "</" + comando + ">", SatSimulado.ultimoComando);
	}

	@Test
	public void regRetornarVersaoDriver()
	{
		// Needs no device, because this test never calls conectar().
		assertEquals("01.01.04", sat.regRetornarVersaoDriver());
	}

	@Test
	public void AtivarSAT() throws Exception
	{
		SatSimulado.conectar();
		// 04000 is the stub's code for AtivarSAT, index 0 of its list; the int arguments 1 and 35
		// appear as plain decimals in the XML.
		assertEquals("123|04000|AtivarSAT", sat.AtivarSAT(123, 1, CODIGO, "16716114000172", 35));
		assertEquals("<AtivarSAT><numeroSessao>123</numeroSessao><subComando>1</subComando><codigoDeAtivacao>12345678"
				+ "</codigoDeAtivacao><CNPJ>16716114000172</CNPJ><cUF>35</cUF></AtivarSAT>", SatSimulado.ultimoComando);
	}

	@Test
	public void ComunicarCertificadoICPBRASIL() throws Exception
	{
		SatSimulado.conectar();
		confere("2|05000|ComunicarCertificadoICPBRASIL", sat.ComunicarCertificadoICPBRASIL(2, CODIGO, "MIIcert"),
				"ComunicarCertificadoICPBRASIL", "numeroSessao", "2", "codigoDeAtivacao", CODIGO, "certificado", "MIIcert");
	}

	@Test
	public void EnviarDadosVenda() throws Exception
	{
		SatSimulado.conectar();
		confere("3|06000|EnviarDadosVenda", sat.EnviarDadosVenda(3, CODIGO, VENDA), "EnviarDadosVenda",
				"numeroSessao", "3", "codigoDeAtivacao", CODIGO, "dadosVenda", VENDA);
	}

	@Test
	public void CancelarUltimaVenda() throws Exception
	{
		SatSimulado.conectar();
		confere("4|07000|CancelarUltimaVenda", sat.CancelarUltimaVenda(4, CODIGO, "CFe351", "<CFeCanc/>"),
				"CancelarUltimaVenda", "numeroSessao", "4", "codigoDeAtivacao", CODIGO, "chave", "CFe351",
				"dadosCancelamento", "<CFeCanc/>");
	}

	@Test
	public void ConsultarSAT() throws Exception
	{
		SatSimulado.conectar();
		// ConsultarSAT is index 4 in the stub's list, so its code is 4000 + 1000 × 4 = 08000.
		confere("5|08000|ConsultarSAT", sat.ConsultarSAT(5), "ConsultarSAT", "numeroSessao", "5");
	}

	@Test
	public void TesteFimAFim() throws Exception
	{
		SatSimulado.conectar();
		// split drops trailing empty fields; the stub's nine-field reply has none, and base64
		// never contains a pipe, so the count stays 9.
		String[] campos = sat.TesteFimAFim(6, CODIGO, VENDA).split("\\|");
		assertEquals(9, campos.length);
		assertEquals("6|09000|TesteFimAFim", campos[0] + "|" + campos[1] + "|" + campos[2]);
		// The stub echoes dadosVenda raw in field 5, so a match shows that exactly that field was
		// base64-encoded, from UTF-8 bytes and with no line breaks.
		assertEquals(Base64.encodeToString(VENDA.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), campos[5]);
		// confere is reused with a trivial first check, session 6 against field 0, to verify the
		// command the stub received.
		confere("6", campos[0], "TesteFimAFim", "numeroSessao", "6", "codigoDeAtivacao", CODIGO, "dadosVenda", VENDA);
	}

	@Test
	public void ConsultarStatusOperacional() throws Exception
	{
		SatSimulado.conectar();
		confere("7|10000|ConsultarStatusOperacional", sat.ConsultarStatusOperacional(7, CODIGO),
				"ConsultarStatusOperacional", "numeroSessao", "7", "codigoDeAtivacao", CODIGO);
	}

	@Test
	public void ConsultarNumeroSessao() throws Exception
	{
		SatSimulado.conectar();
		// cNumeroDeSessao 5 is an int and reaches the stub as the text 5.
		confere("8|11000|ConsultarNumeroSessao", sat.ConsultarNumeroSessao(8, CODIGO, 5), "ConsultarNumeroSessao",
				"numeroSessao", "8", "codigoDeAtivacao", CODIGO, "cNumeroDeSessao", "5");
	}

	@Test
	public void ConfigurarInterfaceDeRede() throws Exception
	{
		SatSimulado.conectar();
		confere("9|12000|ConfigurarInterfaceDeRede", sat.ConfigurarInterfaceDeRede(9, CODIGO, "<config/>"),
				"ConfigurarInterfaceDeRede", "numeroSessao", "9", "codigoDeAtivacao", CODIGO, "dadosConfiguracao",
				"<config/>");
	}

	@Test
	public void AssociarAssinatura() throws Exception
	{
		SatSimulado.conectar();
		confere("10|13000|AssociarAssinatura", sat.AssociarAssinatura(10, CODIGO, "1671611400017261099008000141", "AsS"),
				"AssociarAssinatura", "numeroSessao", "10", "codigoDeAtivacao", CODIGO, "CNPJvalue",
				"1671611400017261099008000141", "assinaturaCNPJs", "AsS");
	}

	@Test
	public void AtualizarSoftwareSAT() throws Exception
	{
		SatSimulado.conectar();
		confere("11|14000|AtualizarSoftwareSAT", sat.AtualizarSoftwareSAT(11, CODIGO), "AtualizarSoftwareSAT",
				"numeroSessao", "11", "codigoDeAtivacao", CODIGO);
	}

	@Test
	public void ExtrairLogs() throws Exception
	{
		SatSimulado.conectar();
		confere("12|15000|ExtrairLogs", sat.ExtrairLogs(12, CODIGO), "ExtrairLogs", "numeroSessao", "12",
				"codigoDeAtivacao", CODIGO);
	}

	@Test
	public void BloquearSAT() throws Exception
	{
		SatSimulado.conectar();
		confere("13|16000|BloquearSAT", sat.BloquearSAT(13, CODIGO), "BloquearSAT", "numeroSessao", "13",
				"codigoDeAtivacao", CODIGO);
	}

	@Test
	public void DesbloquearSAT() throws Exception
	{
		SatSimulado.conectar();
		confere("14|17000|DesbloquearSAT", sat.DesbloquearSAT(14, CODIGO), "DesbloquearSAT", "numeroSessao", "14",
				"codigoDeAtivacao", CODIGO);
	}

	@Test
	public void TrocarCodigoDeAtivacao() throws Exception
	{
		SatSimulado.conectar();
		confere("15|18000|TrocarCodigoDeAtivacao", sat.TrocarCodigoDeAtivacao(15, CODIGO, 1, "87654321", "87654321"),
				"TrocarCodigoDeAtivacao", "numeroSessao", "15", "codigoDeAtivacao", CODIGO, "opcao", "1", "novoCodigo",
				"87654321", "confNovoCodigo", "87654321");
	}

	@Test
	public void argumentoDeTextoVazioNaoEnviaNada() throws Exception
	{
		SatSimulado.conectar();
		// Both calls must return null, one with an empty code and one with a null code.
		assertNull(sat.EnviarDadosVenda(1, "", VENDA));
		assertNull(sat.ConsultarStatusOperacional(1, null));
		// conectar() reset ultimoComando to null, so it staying null proves that no bytes reached
		// the stub.
		assertNull(SatSimulado.ultimoComando);
	}

	@Test
	public void semSATFalhaEAuditaEDepoisReabreEReusaAConexao() throws Exception
	{
		// No device is registered yet, so the command must throw; the catch then requires a
		// FrameworkSAT log line carrying the exception message.
		try {
			sat.ConsultarSAT(1);
			fail("sem SAT conectado o comando devia falhar");
		} catch (Exception e) {
			assertTrue(ShadowLog.getLogsForTag("FrameworkSAT").stream()
					.anyMatch(log -> log.msg.contains("Erro ao enviar e receber comando: " + e.getMessage())));
		}
		SatSimulado.conectar();
		// After conectar() the same instance succeeds; session 2 and code 08000 come straight from
		// the stub's reply.
		assertEquals("2|08000|ConsultarSAT", sat.ConsultarSAT(2));
		assertEquals("3|10000|ConsultarStatusOperacional", sat.ConsultarStatusOperacional(3, CODIGO));
		// conectar() zeroed aberturas and claimInterface counts each open, so 1 after two commands
		// shows the connection is opened once and reused.
		assertEquals(1, SatSimulado.aberturas);
	}

	@Test
	public void respostaDeErroDoTesteFimAFimVoltaComoVeio()
	{
		// Split with limit -1, this reply gives five fields, fewer than nine, so
		// fnRespostaTesteFimAFim returns it unchanged, trailing pipe included.
		assertEquals("1|09098|SAT bloqueado|0000|", new Utils().fnRespostaTesteFimAFim("1|09098|SAT bloqueado|0000|"));
	}
}
