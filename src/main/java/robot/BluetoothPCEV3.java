package robot;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothPCEV3 {
    // Instâncias para a implementação da comunicação
    private LocalDevice localDevice;
    private DiscoveryAgent localAgente;
    private RemoteDevice remotoDevice;
    private String remotoEndereco;
    private String remotoNome;
    private String remotoUrl;
    private StreamConnection ligacao;
    private InputStream inStream;
    private OutputStream outStream;

    private final int TimeResponse = 25;

    static int nInstancias = 0; // só a primeira instância torna o dispositivo local visível

    // semáforo para controlo da procura de dispositivos
    Semaphore dispositivosProcuraAcabada;

    // ouvinte dos eventos de procura de dispositivos
    DiscoveryListener listener;

    public BluetoothPCEV3() {
        localDevice = null;
        remotoDevice = null;
        dispositivosProcuraAcabada = new Semaphore(0);

        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (Exception e) {
            System.out.println("Bluetooth não detetado!");
            System.out.println("Fim de programa!");
            // The whole process ends when no local Bluetooth adapter is available.
            System.exit(1);
        }
        // Only the first instance in the process makes the local device discoverable. The counter
        // is never decremented.
        if (nInstancias == 0) {
            nInstancias++;
            try {
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            } catch (BluetoothStateException be) {
                System.out.println("Erro no estado do bluetooth: " + be.getMessage());
            }
        }
        
        localAgente = localDevice.getDiscoveryAgent();
        listener = new DiscoveryListener() {

            public void deviceDiscovered(RemoteDevice btDevice, DeviceClass tipo) {
                try {
                    if (btDevice.getFriendlyName(false).equals(remotoNome)) {
                        remotoDevice = btDevice;
                        remotoEndereco = btDevice.getBluetoothAddress();
                        // The inquiry is cancelled once the named device is found, so the search
                        // ends early.
                        localAgente.cancelInquiry(this);
                    }
                } catch (IOException cantGetDeviceName) {
                    System.out.println("Nome de dispositivo inexistente.");
                }
            }

            public void serviceSearchCompleted(int id, int r) {
            }

            public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
            }

            public void inquiryCompleted(int disc) {
                // The semaphore starts at 0, so anyone waiting on it blocks until an inquiry
                // finishes.
                dispositivosProcuraAcabada.release();
            }
        };
    }

    public boolean ProcuraDeviceRemoto(String s) {
        System.out.println("Procurando dispositivos bluetooth.");
        remotoNome = s;
        // PREKNOWN returns only devices already known to the local stack. When the name is not
        // among them, an inquiry is started below.
        RemoteDevice[] dispositivosRemotos = localAgente.retrieveDevices(DiscoveryAgent.PREKNOWN);
        // retrieveDevices devolve null quando não há dispositivos conhecidos
        if (dispositivosRemotos != null) {
            for (RemoteDevice d : dispositivosRemotos) {
                try {
                    // The cached friendly name is used. Devices whose name cannot be read are
                    // skipped, and if several match, the last one wins.
                    if (d.getFriendlyName(false).equals(remotoNome)) {
                        remotoDevice = d;
                        remotoEndereco = d.getBluetoothAddress();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        // procura com o listener, que cancela a procura ao encontrar o nome, e espera pelo fim
        if (remotoDevice == null) {
            try {
                if (localAgente.startInquiry(DiscoveryAgent.GIAC, listener)) {
                    dispositivosProcuraAcabada.acquire();
                }
            } catch (BluetoothStateException | InterruptedException e) {
                System.out.println("Erro na procura de dispositivos: " + e.getMessage());
            }
        }

        if (remotoDevice != null) {
            System.out.println("Dispositivo bluetooth " + remotoNome + " encontrado.");
        } else {
            System.out.println("Dispositivo bluetooth " + remotoNome + " não encontrado.");
        }

        if (remotoDevice != null) {
            return true;
        }
        return false;
    }

    // Fecha Streams e ligação bluetooth
    private void endStreams() {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ignored) {
            }
            inStream = null;
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException ignored) {
            }
            outStream = null;
        }
        if (ligacao != null) {
            try {
                ligacao.close();
            } catch (IOException ignored) {
            }
            ligacao = null;
        }
        // Clearing the address means that after any failure or Close, ProcuraDeviceRemoto must
        // find the device again before Open can succeed.
        remotoDevice = null;
        remotoEndereco = null;
        remotoUrl = null;
    }

    /**
     * All stream methods synchronize on the instance, so sends, receives and closing never
     * interleave.
     */
    public synchronized boolean Open() {
        // Espera aceitavel de 2.5s pela procura do dispositivo EV3
        // 50 * 50ms = 2.5s
        for (int i = 0; i < 50 && remotoEndereco == null; i++) {
            EsperarMilisegundos(50);
        }

        if (remotoEndereco == null) {
            return false;
        }
        // The connection uses a fixed RFCOMM channel 1, with no authentication or encryption, and
        // the local side does not request master role.
        remotoUrl = "btspp://" + remotoEndereco + ":1;authenticate=false;encrypt=false;master=false";

        try {
            ligacao = (StreamConnection) Connector.open(remotoUrl);
        } catch (IOException e) {
            System.out.println("Insucesso no estabelecimento do canal de comunicação " + remotoNome + ".");
            endStreams();
            return false;
        }
        System.out.println("Sucesso no estabelecimento do canal de comunicação " + remotoNome + ".");
        try {
            inStream = ligacao.openInputStream();
            outStream = ligacao.openOutputStream();
        } catch (IOException e) {
            System.out.println("Erro na abertura das streams " + e.getMessage() + ".");
            endStreams();
            return false;
        }
        System.out.println("Sucesso na abertura das streams.");
        return true;
    }

    /**
     * Método para envio de mensagens para o robot
     */
    protected synchronized boolean Enviar(MensagemEV3 comando) {
        if (outStream != null) {
            /*
             * Apenas sao usados 2 bytes de um int para definir o tamanho
             * - Number of bytes of the message "LSB"
             * - Number of bytes of the message "MSB"
             */
            byte txLSB = (byte) comando.length();
            // The frame is a 2-byte little-endian length followed by the message bytes. For
            // example, 300 bytes gives 0x2C and then 0x01. Only the low 16 bits of the length are
            // sent.
            byte txMSB = (byte) (comando.length() >> 8);
            try {
                outStream.write(txLSB);
                outStream.write(txMSB);
                outStream.write(comando.getMsg());
                outStream.flush();
            } catch (IOException e) {
                System.out.println("Enviar: Erro na escrita da Stream " + e.getMessage() + ".");
                endStreams();
                return false;
            }
        } else {
            System.out.println("Enviar: Erro - Stream de escrita não existe!");
            return false;
        }
        return true;
    }

    protected synchronized void CleanReceiverBuffer() {
        if (inStream != null) {
            try {
                int n = inStream.available(); // get number of bytes received
                // Pending bytes are discarded so that a stale reply is not read as the answer to
                // the next command.
                if (n > 0) {
                    // get bytes from the port, the bytes are trashed.
                    inStream.skip(n);
                }
            } catch (IOException e) {
                // On a read error the connection is torn down, just as in Enviar and Receber.
                endStreams();
            }
        } else {
            System.out.println("Erro - Stream de leitura não existe!");
        }
    }

    protected synchronized boolean Receber(MensagemEV3 msg) {
        int rxLSB = -1;
        int rxMSB = -1;
        int rxDim = -1;
        byte[] resposta = new byte[3];

        if (inStream != null) {
            // Inicializar msg
            msg.setMsg(resposta);

            // Teste para verificar o numero de bytes a receber
            int count = 0;

            try {
                // count tem como valor de referencia o tempo 8*25ms
                while (count < 8 && inStream.available() == 0) {
                    EsperarMilisegundos(TimeResponse);
                    count++;
                }

                // get bytes from the port
                if (inStream.available() > 0) {
                    rxLSB = inStream.read();
                }

                // se nao foi possivel ler a resposta
                if (rxLSB < 0) {
                    // No byte arrived within about 200 ms, so the buffer is zeroed and false is
                    // returned.
                    resposta[0] = 0;
                    resposta[1] = 0;
                    resposta[2] = 0;
                    return false;
                }

                rxMSB = inStream.read();
                // une os dois bytes recebidos num valor de 16 bits sem sinal
                rxDim = ((rxMSB & 0xff) << 8) + (rxLSB & 0xff);

                // alocar o tamanho necessário para saber se é ou não a mensagem de retorno
                if (rxDim > 3) {
                    // Replies of 3 bytes or fewer keep the 3-byte buffer, so the buffer handed to
                    // msg is never shorter than 3.
                    resposta = new byte[rxDim];
                }

                // ler a resposta toda, mesmo que chegue em vários pacotes
                new DataInputStream(inStream).readFully(resposta);
                msg.setMsg(resposta);
            } catch (Exception e) {
                System.out.println("Receber: Erro na leitura da resposta " + e.getMessage() + ".");
                resposta[0] = 0;
                resposta[1] = 0;
                resposta[2] = 0;
                endStreams();
                return false;
            }
            // Copiar dados para buffer ao encontro do contrato da msg
            msg.setMsg(resposta);
        } else {
            System.out.println("Receber: Erro - Stream de leitura não existe!");
            return false;
        }
        return true;
    }

    public synchronized void Close() {
        endStreams();
        // The 5 s wait happens while the lock is held, so other synchronized calls block until it
        // ends.
        EsperarMilisegundos(5000);
        System.out.println("Sucesso no fecho do canal de comunicação " + remotoNome + ".");
    }
    
    public void EsperarMilisegundos(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            System.err.println(ie.getMessage());
        }
    }

    public void EsperarSegundos(int seg) {
        EsperarMilisegundos(1000 * seg);
    }
}
