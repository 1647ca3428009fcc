package br.com.tellevia.frameworksat.exemplo;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.tellevia.frameworksat.mobile.TelleviaMobileSAT;
import br.com.tellevia.frameworksat.stubs.SatSimulado;

/**
 * Exemplo de uso sob o Robolectric, com o SAT simulado de stubs/ conectado a USB:
 * mvn -q test -Dtest=ExemploSAT
 */
@RunWith(RobolectricTestRunner.class)
public class ExemploSAT
{
	@Test
	public void executar() throws Exception
	{
		SatSimulado.conectar();
		Context context = RuntimeEnvironment.getApplication();
		TelleviaMobileSAT sat = new TelleviaMobileSAT(context);

		System.out.println("regRetornarVersaoDriver: " + sat.regRetornarVersaoDriver());
		System.out.println("ConsultarSAT: " + sat.ConsultarSAT(1));
		System.out.println("EnviarDadosVenda: " + sat.EnviarDadosVenda(2, "12345678",
				"<CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>16716114000172</CNPJ></ide></infCFe></CFe>"));
	}
}
