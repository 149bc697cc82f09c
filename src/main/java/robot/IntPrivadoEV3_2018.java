/*
 * Builds EV3 direct-command byte packets for motors, sound and sensors and sends them over the
 * link inherited from BluetoothPCEV3 (Enviar, Receber, CleanReceiverBuffer). Each command method
 * fills a fixed-size array: a 5-byte header that starts with the low 16 bits of the counter iMsg,
 * followed by opcode bytes. The array is wrapped in a MensagemEV3 and passed to enviarMsg. Methods
 * that read no reply send once. Query methods repeat send and receive up to three times, accept a
 * reply only when isOK passes, and decode its bytes from offset 3 onward; after three failures
 * they return -2, or arrays filled with -2. The public methods are synchronized on the instance,
 * so one request/reply exchange on the shared link ends before another starts.
 */
package robot;

public class IntPrivadoEV3_2018 extends BluetoothPCEV3 implements ProtocoloEV3
{
    /**
     * Message counter written into the first two header bytes, low byte first. It is incremented
     * only after a successful exchange, so every retry re-sends the same value, and the packet
     * value wraps every 65536 messages.
     */
    int iMsg = 0;
    /**
     * Last reply that receberMsg received successfully; it is replaced on each success.
     */
    MensagemEV3 msgRx=new MensagemEV3();
    /**
     * Last packet that enviarMsg sent successfully.
     */
    MensagemEV3 msgTx=new MensagemEV3();

    // converte 4 bytes (little endian, formato IEEE 754) num float
    private float array2float(byte[] bytes)
    {
        // The sign bit is the top bit of bytes[3], because the value arrives little endian with
        // the most significant byte last.
        float sinal =  ((bytes[3] & 0x80) == 0x80) ? -1 : 1;

        // The exponent joins the low 7 bits of bytes[3], shifted up, with the top bit of bytes[2];
        // the masks remove the sign extension from byte promotion. Example: 1.0f arrives as
        // {0x00,0x00,0x80,0x3F}, so 0x3F<<1 gives 0x7E, plus 1 from 0x80, which makes 127.
        int expoente = (bytes[3] << 1) & 0xFE | ((bytes[2] >> 7) & 0x01) ;
        // The 23-bit mantissa is the low 7 bits of bytes[2] and all of bytes[1] and bytes[0]. Each
        // mask strips the ones that promotion adds to bytes of 0x80 and above.
        int fracao = (bytes[2] & 0x7F) << 16 & 0x00FF0000 |
                     bytes[1] << 8 & 0x0000FF00 |
                     bytes[0] & 0x000000FF;

        float valor_fracionario = 0;
        // Bit i of the mantissa adds 2^(i-23), so the lowest bit adds 2^-23 and bit 22 adds 0.5.
        for (int i=0; i<23; i++) {
            valor_fracionario += (fracao&1) * Math.pow(2, -23 + i);
            fracao >>= 1;
        }
        // Computes sign * 2^(exponent-127) * (1+fraction). For the 1.0f example this is 1 * 2^0 *
        // (1+0) = 1.0.
        return sinal * (float) Math.pow(2, (expoente - 127)) * (1 + valor_fracionario);
    }

    // converte 4 bytes (little endian) num int
    private int array2int(byte[] bytes)
    {
        // The masks keep exactly one byte per position despite sign extension. Example:
        // {0x10,0x27,0x00,0x00} gives 0x2710 = 10000, and {0xFF,0xFF,0xFF,0xFF} gives -1 because
        // bytes[3] supplies the sign bit.
        return bytes[3] << 24 & 0xFF000000 |
               bytes[2] << 16 & 0x00FF0000 |
               bytes[1] << 8  & 0x0000FF00 |
               bytes[0]       & 0x000000FF;
    }

    // envia uma mensagem ao EV3
    private boolean enviarMsg(MensagemEV3 msg)
    {
        // Emptying the receive buffer before sending ensures that the next Receber reads the reply
        // to this packet, not bytes left over from an earlier exchange.
        this.CleanReceiverBuffer();
        boolean respostaBoolean = Enviar(msg);

        if (respostaBoolean)
        {
            // msgTx is updated only when Enviar reports success.
            msgTx = msg;
        }
        return respostaBoolean;
    }
    
    //recebe uma mensagem do EV3 (até 3 tentativas)
    private boolean receberMsg(MensagemEV3 msg)
    {
        boolean respostaBoolean = false;
        int i = 0;

        // Makes up to three Receber calls and stops at the first success. Inside the three-attempt
        // loops of the query methods, one query can therefore cost up to three sends and nine
        // receive calls.
        while (i < 3 && !respostaBoolean)
        {
            respostaBoolean = this.Receber(msg);
            i++;
        }
        if (respostaBoolean)
        {
            msgRx = msg;
        }
        return respostaBoolean;
    }
    
    //envia comando para "ligar" 2 motores (usando vel. para roda exterior)
    @Override
    synchronized public void mover(int motores, int velExt, int percRodaExt)
     {
         // Packs two opcodes into 18 bytes: 0xB0 with speed and outer-wheel percentage, then 0xA6
         // starting the same motores bitmask.
         byte[] comando=new byte[18];
         int i=0;
         MensagemEV3 mTx=new MensagemEV3();

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         // The third header byte is 0x80 in every method that reads no reply. The query methods
         // put 0x00 here and the number of reply bytes in the fourth byte.
         comando[i++]=(byte)0x80;
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x00;

         // command 0xB0
         comando[i++]=(byte)0xB0;
         // layer: builtin brick =0
         comando[i++]=(byte)0x00;
         // nos
         comando[i++]=(byte)motores;
         // speed (1 byte)
         comando[i++]=(byte)0x81;
         // The byte cast keeps only the low 8 bits, so speeds outside -128..127 wrap; for example,
         // 200 is sent as -56.
         comando[i++]=(byte)velExt;
         // percentagem da roda exterior (2 bytes)
         comando[i++]=(byte)0x82;
         // The percentage goes low byte first, after the 0x82 prefix. For example, -150 (0xFF6A)
         // is sent as 0x6A then 0xFF.
         comando[i++]=(byte)(percRodaExt&0xFF);
         comando[i++]=(byte)((percRodaExt>>8)&0xFF);
         // The constant bytes 0 and 1 close the 0xB0 parameters, exactly as in
         // on(int,int,int,int).
         comando[i++] = 0;
         comando[i++]=1;
         // command opOUTPUT_START
        comando[i++]=(byte)0xA6;
         // layer: builtin brick =0
         comando[i++]=(byte)0x00;
         // nos
         comando[i++]=(byte)motores;

         mTx.setMsg(comando);
         // The counter advances only when the send succeeds; no reply is read for this command.
         if (enviarMsg(mTx))  iMsg++;
    }

    //envia comando para "ligar" 2 motores (usando vel. de cada roda)
    @Override
    synchronized public void on(int motor1, int vel1, int motor2, int vel2)
     {
         byte[] comando=new byte[18];
         MensagemEV3 mTx=new MensagemEV3();
         double velRodaExterior, velRodaInterior;
         int motorExterior, motorInterior;

         //exterior e interior em valor absoluto
         if (Math.abs(vel1)>=Math.abs(vel2)) {
            velRodaExterior=vel1;
            motorExterior=motor1;
            velRodaInterior=vel2;
            motorInterior=motor2;
        } else {
            velRodaExterior=vel2;
            motorExterior=motor2;
            velRodaInterior=vel1;
            motorInterior=motor1;
        }

         //é a % da velocidade de uma roda comparada com a da outra roda
         double percentagemRodaExterior;

         // o sinal depende de qual dos motores é o exterior
        if (motorExterior > motorInterior) {
            percentagemRodaExterior = -1.0;
        } else {
            percentagemRodaExterior = 1.0;
        }
         //obter a percentagem da roda externa
        percentagemRodaExterior = percentagemRodaExterior*100.0*(1.0 - velRodaInterior/velRodaExterior);

         // The int cast truncates toward zero, so 33.3 becomes 33. If both speeds are 0, then
         // 0.0/0.0 is NaN and the cast gives 0.
         int percRodaExt = (int) percentagemRodaExterior;
         int i=0;

         //construir o pacote
        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x80;
         comando[i++]=(byte)0x00;
         comando[i++]= 0;

         // command 0xB0
         comando[i++]=(byte)0xB0;
         // layer: builtin brick =0
         comando[i++]=(byte)0x00;
         // nos
         comando[i++]=(byte)(motor1|motor2);
         // speed (1 byte)
         comando[i++]=(byte)0x81;
         // Only the signed exterior speed is sent, truncated to one byte. The interior speed
         // reaches the brick only through the percentage, and motor1|motor2 forms the bitmask used
         // by both opcodes.
         comando[i++]=(byte)velRodaExterior;
         // percentagem da roda exterior (2 bytes)
         comando[i++]=(byte)0x82;
         comando[i++]=(byte)(percRodaExt&0xFF);
         comando[i++]=(byte)((percRodaExt>>8)&0xFF);
         comando[i++]=0;
         comando[i++]=1;

         // command opOUTPUT_START 0xA6
        comando[i++]=(byte)0xA6;
         // layer: builtin brick =0
         comando[i++]=(byte)0x00;
         // nos
         comando[i++]=(byte)(motor1|motor2);

         mTx.setMsg(comando);
         if (enviarMsg(mTx))  iMsg++;
    }
    
    //envia comando para "ligar" 1 motor
    @Override
    synchronized public void on(int motor, int vel)
     {
         // Only the 0xA5 speed opcode is sent, in 10 bytes. Unlike the two-motor methods, this
         // packet carries no 0xA6 start opcode.
         byte[] comando=new byte[10];
         int i=0;
         MensagemEV3 mTx=new MensagemEV3();

         // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x80;
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x00;
         // instrução 0xA5 opOutput_Speed
         comando[i++]=(byte)0xA5;
         // layer: builtin brick =0
         comando[i++]=(byte)0x00;
         // nos
         comando[i++]=(byte)motor;
         // speed (1 byte)
         comando[i++]=(byte)0x81;
         comando[i++]=(byte)vel;

         mTx.setMsg(comando);

         if (enviarMsg(mTx))
         {
             iMsg++;
         }
    }

    //reset geral
    @Override
    synchronized public void resetAll()
     {
         // The 8 bytes hold the 0x99 opcode with subcode 0x0A and layer 0. No port is named and no
         // reply is read.
         byte[] comando=new byte[8];
         MensagemEV3 mTx=new MensagemEV3();
         int i=0;

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x80;
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x00;
         // instrução 0x99
         comando[i++]=(byte)0x99;
         //subcódigo 0x0A e layer=0
         comando[i++]=0x0A;
         comando[i++]=0x00;

         mTx.setMsg(comando);

         if (enviarMsg(mTx))  iMsg++;
    }

    //retorna o tacómetro do motor (motor por bit)
    @Override
    synchronized public int tacometro(int motor)
     {
         byte[] comando=new byte[13];
         MensagemEV3 mRx=new MensagemEV3();
         MensagemEV3 mTx=new MensagemEV3();

         int i = 0;

         comando[i++] = (byte) (iMsg & 0xff);

         comando[i++] = (byte) (iMsg >> 8 & 0xff);

         comando[i++] = 0;
         // The fourth header byte, 4, matches the four reply bytes that msgRxToInt reads from
         // offset 3. The third byte is 0, as in the other query methods.
         comando[i++] = 4;
         comando[i++] = 0;
         comando[i++] = (byte) 0x99;

        // This method uses subcode 0x1C and decodes the reply as an int. The sensor methods use
        // 0x1D and decode a float.
        comando[i++] = 0x1C;
        comando[i++] = 0;

            // Motors are addressed as input ports from 0x10 up: 1 or 0x10, 2 or 0x11, 4 or 0x12;
            // any other value, 8 included, maps to 0x13.
            switch (motor) {
            case 1:
            case 0x10:comando[i++] = (byte) 0x10;
                      break;
            case 2:
            case 0x11:comando[i++] = (byte) 0x11;
                      break;
            case 4:
            case 0x12:comando[i++] = (byte) 0x12;
                      break;
            default:
                   comando[i++] = (byte) 0x13;
                   break;
            }

            // The value 7 sits in the position where the sensor methods put the sensor type byte.
            comando[i++] = 7;

            comando[i++] = 0;
            comando[i++] = 1;
            // The last three bytes are mode 0, one value, and destination 0x60, matching the
            // labelled bytes in the sensor methods.
            comando[i++] = 0x60;

        mTx.setMsg(comando);
            int attempt=0;
            // An attempt fails if the send, the receive or the status check fails. The same
            // packet, with the same counter, is then sent again.
            while (attempt<3) {
                if (enviarMsg(mTx)) {
                    if (receberMsg(mRx)) {
                        if (isOK(mRx)) {
                            iMsg++;
                            return msgRxToInt(mRx);
                        }
                    }
                }
                attempt++;
            }

            // -2 is returned only after all three attempts fail.
            return -2;
    } // end tacometro

    //verifica se a resposta indica sucesso
    private boolean isOK(MensagemEV3 msg)
    {
        // Accepts a reply only when byte 2 is 0x02. A reply shorter than 3 bytes throws
        // ArrayIndexOutOfBoundsException here.
        if (msg.getMsg()[2] == 0x02) return true;
        else return false;
    }

    //retorna um array[2] de ints com os tacómetros de 2 motores
    synchronized public int[] tacometros(int motor1, int motor2) {

        // Packs two 0x99/0x1C reads, one per motor, into 21 bytes so that both counts come from a
        // single exchange.
        byte[] comando = new byte[21];
        int[] angulos = new int[2];
        // These -2 defaults are returned unchanged when every attempt fails.
        angulos[0] = -2;
        angulos[1] = -2;
        int i = 0;
        MensagemEV3 mTx = new MensagemEV3();
        MensagemEV3 mRx = new MensagemEV3();


        comando[i++] = (byte) (iMsg & 0xff);

        comando[i++] = (byte) (iMsg >> 8 & 0xff);

        comando[i++] = 0;
        // Eight reply bytes are reserved, four for each motor.
        comando[i++] = 8;
        comando[i++] = 0;
        comando[i++] = (byte) 0x99;

        comando[i++] = 0x1C;
        comando[i++] = 0;

        switch (motor1) {
            case 1:
            case 0x10:
                comando[i++] = (byte) 0x10;
                break;
            case 2:
            case 0x11:
                comando[i++] = (byte) 0x11;
                break;
            case 4:
            case 0x12:
                comando[i++] = (byte) 0x12;
                break;
            // As in tacometro, 4 and 0x12 map to 0x12, and any other value maps to 0x13.
            default:
                comando[i++] = (byte) 0x13;
                break;
        }

        comando[i++] = 7;

        comando[i++] = 0;
        comando[i++] = 1;
        // The first value goes to destination 0x60, which is read back from reply offset 3.
        comando[i++] = 0x60;


        //Motor2

        comando[i++] = (byte) 0x99;

        comando[i++] = 0x1C;
        comando[i++] = 0;

        switch (motor2) {
            case 1:
            case 0x10:
                comando[i++] = (byte) 0x10;
                break;
            case 2:
            case 0x11:
                comando[i++] = (byte) 0x11;
                break;
            case 4:
            case 0x12:
                comando[i++] = (byte) 0x12;
                break;
            default:
                comando[i++] = (byte) 0x13;
                break;
        }

        comando[i++] = 7;

        comando[i++] = 0;
        comando[i++] = 1;
        // 0x64 places the second value four bytes after the first. msgRxTo2Ints reads it from
        // reply offset 7.
        comando[i++] = 0x64;

        mTx.setMsg(comando);

        int attempt = 0;
        while (attempt < 3) {
            if (enviarMsg(mTx)) {
                if (receberMsg(mRx)) {
                    if (isOK(mRx)) {
                        iMsg++;
                        return msgRxTo2Ints(mRx);
                    }
                }
            }
            attempt++;
        }
        return angulos;
    } //end tacómetros
    
    //parar motores (motor por bit)
    @Override
    synchronized public void off(int motores)
    {
         // Sends the 0xA3 stop opcode with a trailing 0x01, which selects the BREAK mode noted
         // below; no reply is read.
         byte[] comando=new byte[9];
         MensagemEV3 mTx=new MensagemEV3();
         int i=0;

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x80;
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x00;
         // instrução 0xA3
         comando[i++]=(byte)0xA3;
         //layer=0
         comando[i++]=0x00;
         //nos
         comando[i++]=(byte)motores;
         //01:BREAK 00:FLOAT
         comando[i++]=(byte)0x01;

         mTx.setMsg(comando);
         if (enviarMsg(mTx))  iMsg++;
    }

    @Override
    synchronized public void floatt(int motores) {
        // Identical to off except that the last byte is 0x00, which selects FLOAT.
        byte[] comando=new byte[9];
         MensagemEV3 mTx=new MensagemEV3();
         int i=0;

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x80;
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x00;
         // instrução 0xA3
         comando[i++]=(byte)0xA3;
         //layer=0
         comando[i++]=0x00;
         //nos
         comando[i++]=(byte)motores;
         //01:BREAK 00:FLOAT
         comando[i++]=(byte)0x00;

         mTx.setMsg(comando);
         if (enviarMsg(mTx))  iMsg++;
    }

    //tocar um som
    @Override
    synchronized public void playSound(int nivelSonoro, int frequencia, int duracao)
     {
         // The 15-byte packet carries opcode 0x94, subcode 0x01, then volume as one byte and
         // frequency and duration as two bytes each.
         byte[] comando=new byte[15];
         int i=0;
         MensagemEV3 mTx=new MensagemEV3();

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x80;
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x00;
         // instrução 0x94
         comando[i++]=(byte)0x94;
         //comando
         comando[i++]=(byte)0x01;
         //volume
         comando[i++] = (byte) 0x81;
         // Volume is cast to one byte, so only its low 8 bits are sent.
         comando[i++]=(byte)nivelSonoro;
         //frequencia
         comando[i++] =(byte) 0x82;
         // Frequency goes low byte first; for example, 440 is sent as 0xB8 then 0x01.
         comando[i++]=(byte)(frequencia&0xFF);
         comando[i++]=(byte)((frequencia>>8)&0xFF);
         //duracao
         comando[i++] =(byte) 0x82;
         // Both 16-bit fields are masked, so values above 65535 lose their high bits.
         comando[i++]=(byte)(duracao&0xFF);
         comando[i++]=(byte)((duracao>>8)&0xFF);

         mTx.setMsg(comando);
         if (enviarMsg(mTx))  iMsg++;
    }

    // sensor de compasso (bússola)
    @Override
    synchronized public int sensorBussola(int porto)
    {
         // The four sensor methods build the same 13-byte 0x99/0x1D read and differ only in the
         // type byte and return type.
         byte[] comando=new byte[13] ;
         int i=0;
         MensagemEV3 mTx=new MensagemEV3();
         MensagemEV3 mRx=new MensagemEV3();

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x04;
         comando[i++]=(byte)0x00;
         // instrução 0x99
         comando[i++]=(byte)0x99;
         // subcódigo 0x1D
         comando[i++]=(byte)0x1D;
         //layer
         comando[i++]=(byte)0x00;
         // porto
         comando[i++]=(byte)porto;
         // Type 0x20 here; the touch, light and ultrasonic methods use 0x10, 0x1D and 0x1E.
         comando[i++]=(byte)0x20;  // tipo do sensor
         // modo, nº de valores, destino
         comando[i++]=0;
         comando[i++]=1;
         comando[i++]=(byte)0x60;


         mTx.setMsg(comando);
         int attempt=0;
         while (attempt<3) {
            if (enviarMsg(mTx)) {
                if (receberMsg(mRx)) {
                    if (isOK(mRx)) {
                        iMsg++;
                        // The float reading is truncated toward zero; for example, 123.7 becomes
                        // 123.
                        return (int)msgRxToFloat(mRx);
                    }
                }
            }
            attempt++;
         }

         // -2 is returned after three failed attempts.
         return -2;
    }

    //sensor de toque
    @Override
    synchronized public int sensorToque(int porto)
     {
         byte[] comando=new byte[13] ;
         int i=0;
         MensagemEV3 mTx=new MensagemEV3();
         MensagemEV3 mRx=new MensagemEV3();

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x04;
         comando[i++]=(byte)0x00;
         // instrução 0x99
         comando[i++]=(byte)0x99;
         // subcódigo 0x1D
         comando[i++]=(byte)0x1D;
         //layer
         comando[i++]=(byte)0x00;
         // porto
         comando[i++]=(byte)porto;
         comando[i++]=(byte)0x10;  // tipo do sensor
         // modo, nº de valores, destino
         comando[i++]=0;
         comando[i++]=1;
         comando[i++]=(byte)0x60;


         mTx.setMsg(comando);
            int attempt=0;
            while (attempt<3) {
                if (enviarMsg(mTx)) {
                    if (receberMsg(mRx)) {
                        if (isOK(mRx)) {
                            iMsg++;
                            // The float reading is truncated toward zero before it is returned.
                            return (int) msgRxToFloat(mRx);
                        }
                    }
                }
                attempt++;
            }
         return -2;
    }


    //sensor de luz
    @Override
    synchronized public float sensorLuz(int porto)
     {
         byte[] comando=new byte[13] ;
         int i=0;
         MensagemEV3 mTx=new MensagemEV3();
         MensagemEV3 mRx=new MensagemEV3();

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x04;
         comando[i++]=(byte)0x00;
         // instrução 0x99
         comando[i++]=(byte)0x99;
         // subcódigo 0x1D
         comando[i++]=(byte)0x1D;
         //layer
         comando[i++]=(byte)0x00;
         // porto
         comando[i++]=(byte)porto;
         comando[i++]=(byte)0x1D;  // tipo do sensor
         // modo, nº de valores, destino
         comando[i++]=0;
         comando[i++]=1;
         comando[i++]=(byte)0x60;


         mTx.setMsg(comando);
         int attempt=0;
         while (attempt<3) {
            if (enviarMsg(mTx)) {
                if (receberMsg(mRx)) {
                    if (isOK(mRx)) {
                        iMsg++;
                        // The float reading is returned as received; on failure below, -2 becomes
                        // -2.0f.
                        return msgRxToFloat(mRx);
                    }
                }
            }
            attempt++;
         }
         return -2;
    }

    //sensor ultrassom (mede a distância)
    @Override
    synchronized public float sensorUS(int porto)
     {
         byte[] comando=new byte[13] ;
         int i=0;
         MensagemEV3 mTx=new MensagemEV3();
         MensagemEV3 mRx=new MensagemEV3();

        // header in little endian Format
         comando[i++]=(byte)(iMsg&0xFF);
         comando[i++]=(byte)((iMsg>>8)&0xFF);
         comando[i++]=(byte)0x00;
         comando[i++]=(byte)0x04;
         comando[i++]=(byte)0x00;
         // instrução 0x99
         comando[i++]=(byte)0x99;
         // subcódigo 0x1D
         comando[i++]=(byte)0x1D;
         //layer
         comando[i++]=(byte)0x00;
         // porto
         comando[i++]=(byte)porto;
         comando[i++]=(byte)0x1E;  // tipo do sensor
         // modo, nº de valores, destino
         comando[i++]=0;
         comando[i++]=1;
         comando[i++]=(byte)0x60;


         mTx.setMsg(comando);
            int attempt=0;
            while (attempt<3) {
                if (enviarMsg(mTx)) {
                    if (receberMsg(mRx)) {
                        if (isOK(mRx)) {
                            iMsg++;
                            // The float reading is returned as received; on failure, -2 becomes
                            // -2.0f.
                            return msgRxToFloat(mRx);
                        }
                    }
                }
                attempt++;
            }
         return -2;

    }

    //get do tipo e modo do sensor no porto
    synchronized public byte[] getTipoModo(int porto) {
        // Sends the 0x99 opcode with subcode 0x05 for the given port and asks for two reply bytes:
        // type to destination 0x60 and mode to 0x61.
        byte[] comando = new byte[11];
        int i = 0;
        MensagemEV3 mTx = new MensagemEV3();
        MensagemEV3 mRx = new MensagemEV3();

        // header in little endian Format
        comando[i++] = (byte) (iMsg & 0xFF);
        comando[i++] = (byte) ((iMsg >> 8) & 0xFF);
        comando[i++] = (byte) 0x00;
        // The fourth header byte, 2, matches the two bytes that msgRxTo2Bytes reads.
        comando[i++] = (byte) 0x02;
        comando[i++] = (byte) 0x00;
        // instrução 0x99
        comando[i++] = (byte) 0x99;
        // subcode
        comando[i++] = (byte) 0x05;
        //LAYER
        comando[i++] = (byte) 0x00;
        // porto
        comando[i++] = (byte) (porto);
        // TYPE
        comando[i++] = (byte) 0x60;
        // MODE
        comando[i++] = (byte) 0x61;

        mTx.setMsg(comando);
        int attempt=0;
        while (attempt<3) {
            if (enviarMsg(mTx)) {
                if (receberMsg(mRx)) {
                    if (isOK(mRx)) {
                        iMsg++;
                        return msgRxTo2Bytes(mRx);
                    }
                }
            }
            attempt++;
        }
        // On failure the pair {-2,-2} is returned in place of type and mode.
        byte[] bytes = new byte[2];
        bytes[0] = -2;
        bytes[1] = -2;
        return bytes;
    }
    //---------------------------------------------

    private byte[] msgRxTo2Bytes(MensagemEV3 mRx) {
        byte[] tipoModo = new byte[2];
        // Reply bytes 3 and 4 hold the type and mode written to destinations 0x60 and 0x61.
        tipoModo[0] = mRx.getMsg()[3];
        tipoModo[1] = mRx.getMsg()[4];
        return tipoModo;
    }

    private int msgRxToInt(MensagemEV3 mRx) {
        byte[] res = new byte[4];
        for (int j=0; j<4; j++) {
            // Copies reply bytes 3 to 6, the four bytes reserved for the tachometer, into a
            // little-endian buffer for array2int.
            res[j] = mRx.getMsg()[3+j];
        }
        return array2int(res);
    }

    private int[] msgRxTo2Ints(MensagemEV3 mRx) {
        int[] angulos = new int[2];
        byte[] res = new byte[4];

        for (int j=0; j<4; j++) {
            res[j] = mRx.getMsg()[3+j];
        }
        angulos[0] = array2int(res);

        for (int j=0; j<4; j++) {
            // The second motor's count starts at reply offset 7, four bytes after the first,
            // matching destination 0x64.
            res[j] = mRx.getMsg()[7+j];
        }
        angulos[1] = array2int(res);

        return angulos;
    }

    private float msgRxToFloat(MensagemEV3 mRx) {
        byte[] res = new byte[4];
        for (int j=0; j<4; j++) {
            // Copies reply bytes 3 to 6 for array2float, which reads them as little endian.
            res[j] = mRx.getMsg()[3+j];
        }
        return array2float(res);
    }

    @Override
    synchronized public void Close()
    {
        // Because this method is synchronized, Close waits until any exchange in progress on this
        // instance has finished.
        super.Close();
    }
}
