/**
 * Corrects symbol errors in place in interleaved Reed-Solomon codewords and returns the number
 * corrected. Each decode call rebuilds the exp and log tables, using fieldSize as the log of zero,
 * then treats each column of the interleave (symbols at row*depth+column) as one block: syndromes,
 * Berlekamp-Massey for the error locator, a root search for error positions and Forney's formula
 * for values, which are XORed into the codewords. A column whose locator degree differs from its
 * register length, whose doubled degree exceeds the check symbols (two fewer with hasExtraParity)
 * or which has too few roots makes decode return -1, leaving earlier columns already corrected.
 */
public final class ReedSolomonDecoder {
    private short fieldSize=255;
    private short polynomial;
    private short checkLength;
    private short[] expTable;
    private short[] logTable;
    private short[] tempPower;
    private short[] locator;
    private short[] syndromes;
    private short[] syndromeLog;
    private short[] errorLocations;
    private short[] errorValues;

    public ReedSolomonDecoder( short polynomial, short fieldSize,
            short tempSize, short checkLength ) {
        this.polynomial = polynomial;
        this.fieldSize = fieldSize;
        this.checkLength = checkLength;
        this.expTable = new short[fieldSize];
        this.logTable = new short[fieldSize + 1];
        this.tempPower = new short[tempSize];
        this.locator = new short[checkLength + 1];
        this.syndromes = new short[checkLength + 1];
        this.syndromeLog = new short[checkLength + 1];
        this.errorLocations = new short[checkLength + 1];
        this.errorValues = new short[checkLength + 1];
    }


    public final short decode(short[] codewords,
            short dataLength, short eccLength,
            short interleaveDepth,
            boolean hasExtraParity) {

        this.logTable[0] = this.fieldSize;
        short power = 1;
        short idx = 0;
        while( idx < this.fieldSize ) {
            this.expTable[idx] = power;
            this.logTable[power] = idx;
            power <<= 1;
            // Reduces on overflow past the symbol range. For example, fieldSize 255 with
            // polynomial 29 XORs 285, clearing the 256 bit and folding in 29.
            if( power >= this.fieldSize + 1 ) {
                if( this.fieldSize > this.polynomial ) {
                    power ^= this.polynomial + this.fieldSize + 1;
                } else {
                    power ^= this.polynomial;
                }
            }
            ++idx;
        }

        short column;

        short depth = interleaveDepth;

        final short dataSymbols = (short) (dataLength / depth);

        final short eccSymbols = (short) (eccLength / depth);

        final short blockLength = (short) (dataSymbols + eccSymbols);
        short totalErrors = 0;

        for( column = 0; column < depth; ++column ) {
            short row;

            for( row = 0; row < blockLength; row++ ) {

                short symbol;
                if( (symbol = codewords[row * depth + column]) != 0 ) {
                    this.tempPower[row] =
                        (short) ((logTable[symbol] + blockLength - row) 
                        % fieldSize);
                } else {
                    this.tempPower[row] = fieldSize;
                }
            }

            boolean extra;
            short eccCount;
            short n;

            n = blockLength;
            extra = hasExtraParity;
            eccCount = eccSymbols;

            final short numSyndromes = eccCount;
            short len = n;
            short syn = 0;

            while( syn < numSyndromes ) {
                this.syndromes[syn] = 0;
                for( short pos = 0; pos < len; pos++ ) {
                    if( this.tempPower[pos] == this.fieldSize ) {
                        continue;
                    }
                    this.syndromes[syn] ^= 
                        this.expTable[this.tempPower[pos]];
                    this.tempPower[pos] =
                            (short) ((tempPower[pos] + len - pos) % fieldSize);
                }

                syn++;
            }

            syn = 0;
            while( syn < numSyndromes ) {
                this.syndromeLog[syn] =
                    this.logTable[this.syndromes[syn]];
                syn++;
            }

            short syndromeTotal = eccCount;
            short[] tempLocator = new short[this.checkLength + 1];
            short[] auxPoly = new short[this.checkLength + 1];

            short shift = 0;
            short lambdaDegree = 0;
            int unused = 0;
            short lastLength = 0;

            auxPoly[0] = this.locator[0] = 1;

            for( short iter = 1; iter <= syndromeTotal; iter++ ) {
                short discrepancy = this.syndromes[iter - 1];
                for( short j = 1; j <= lastLength; j++ ) {
                    short logTerm;
                    short sigmaTerm;
                    if( (logTerm = this.syndromeLog[iter - j - 1]) == 
                            this.fieldSize ||
                            (sigmaTerm = this.locator[j]) == 0 ) {
                        continue;
                    }
                    discrepancy ^= 
                        this.expTable[(this.logTable[sigmaTerm] + logTerm) %
                                fieldSize];
                }

                for( short j = ++shift; j > 0; j-- ) {
                    auxPoly[j] = auxPoly[j - 1];
                }
                auxPoly[0] = 0;
                if( discrepancy != 0 ) {
                    short discLog = this.logTable[discrepancy];
                    short newDeg = lambdaDegree;
                    if( shift > lambdaDegree ) {
                        newDeg = shift;
                        for( short k = (short) (lambdaDegree + 1); 
                                k <= newDeg; k++ ) {
                            this.locator[k] = 0;
                        }
                    }
                    for( short k = 0; k <= newDeg; k++ ) {
                        tempLocator[k] = this.locator[k];
                        if( auxPoly[k] != 0 ) {
                            tempLocator[k] ^=
                                    this.expTable[(discLog +
                                    this.logTable[auxPoly[k]]) % 
                                    this.fieldSize];
                        }
                    }
                    if( lastLength << 1 > iter - 1 ) {
                        lambdaDegree = newDeg;
                        for( short k = 0; k <= lambdaDegree; k++ ) {
                            this.locator[k] = tempLocator[k];
                        }
                    } else {
                        for( short k = 0; k <= lambdaDegree; k++ ) {
                            if( this.locator[k] != 0 ) {
                                auxPoly[k] =
                                        this.expTable[(this.fieldSize +
                                        this.logTable[this.locator[k]] -
                                        discLog) % this.fieldSize];
                            } else {
                                auxPoly[k] = 0;
                            }
                        }
                        for( short k = (short) (lambdaDegree + 1); 
                                k <= shift; k++ ) {
                            auxPoly[k] = 0;
                        }
                        shift = lambdaDegree;
                        lambdaDegree = newDeg;
                        for( short k = 0; k <= lambdaDegree; k++ ) {
                            this.locator[k] = tempLocator[k];
                        }
                        lastLength = (short) (iter - lastLength);
                    }
                }
            }

            short degree;
            if( (degree = lambdaDegree == lastLength ? lastLength :
                (short) -1) < 0 ) {
                degree = -1;
            } else {
                int i1 = 0;
                if( extra ) {
                    i1 = 2;
                }
                if( degree << 1 > eccCount - i1 ) {
                    degree = -1;
                } else if( degree > 0 ) {
                    short found = 0;

                    for( short pos = 1; pos <= n; pos++ ) {
                        short evalSum = 0;
                        for( short j = 0; j < degree; j++ ) {
                            if( (evalSum ^ this.locator[degree - j]) == 0 ) {
                                evalSum = 0;
                            } else {
                                evalSum = this.expTable[(this.logTable[evalSum ^
                                        this.locator[degree - j]] +
                                        this.fieldSize - pos) % 
                                        this.fieldSize];
                            }
                        }
                        if( (short) (evalSum ^ 1) != 0 ) {
                            continue;
                        }
                        this.errorLocations[found] =
                                pos < this.fieldSize ? pos : 0;
                        found++;
                        if( found >= degree ) {
                            break;
                        }
                    }
                    if( found >= degree ) {
                        short omegaLen = eccCount;
                        short sigDeg = degree;
                        short[] omega = new short[this.checkLength + 1];

                        for( short j = 0; j <= sigDeg; j++ ) {
                            this.locator[j] = this.logTable[this.locator[j]];
                        }
                        for( short j = 0; j < omegaLen; j++ ) {
                            omega[j] = 0;
                        }
                        for( short j = 0; j <= omegaLen; j++ ) {
                            if( this.syndromeLog[j] != this.fieldSize ) {
                                short syndLog = this.syndromeLog[j];
                                short xPow;
                                if( sigDeg < omegaLen - j - 1 ) {
                                    xPow = sigDeg;
                                } else {
                                    xPow = (short) (omegaLen - j - 1);
                                }
                                for( short k = 0; k <= xPow; k++ ) {
                                    if( this.locator[k] != this.fieldSize ) {
                                        omega[k + j] ^=
                                                this.expTable[(syndLog +
                                                this.locator[k]) %
                                                this.fieldSize];
                                    }
                                }
                            }
                        }

                        for( short j = 0; j < degree; j++ ) {
                            short xInv = (short) ((this.fieldSize -
                                    this.errorLocations[j]) % this.fieldSize);
                            short xPow = xInv;
                            short omegaVal;
                            if( omega[0] == 0 ) {
                                omegaVal = 0;
                            } else {
                                omegaVal = this.expTable[(this.logTable[omega[0]]
                                        + xInv) % this.fieldSize];
                            }
                            for( short k = 1; k < omegaLen; k++ ) {

                                xPow = (short) ((xPow + xInv) % this.fieldSize
                                        );
                                if( omega[k] == 0 ) {
                                    continue;
                                }
                                omegaVal ^=
                                        this.expTable[(this.logTable[omega[k]] +
                                        xPow) % this.fieldSize];
                            }

                            short sigmaOdd;
                            if( this.locator[1] != this.fieldSize ) {
                                sigmaOdd = this.expTable[this.locator[1]];
                            } else {
                                sigmaOdd = 0;
                            }
                            short pw, step;
                            pw = step = (short) ((xInv + xInv) % 
                                    this.fieldSize);

                            for( short k = 3; k <= sigDeg; k += 2 ) {
                                if( this.locator[k] != this.fieldSize ) {
                                    sigmaOdd ^=
                                            this.expTable[(this.locator[k] +
                                            pw) % this.fieldSize];
                                }
                                pw = (short) ((pw + step) % this.fieldSize);
                            }

                            if( omegaVal != 0 && sigmaOdd != 0 ) {
                                short k = (short) ((this.logTable[sigmaOdd] +
                                        xInv) % this.fieldSize);
                                this.errorValues[j] =
                                        this.expTable[(this.fieldSize +
                                        this.logTable[omegaVal] -
                                        k) % this.fieldSize];
                            }
                        }
                    } else {
                        degree = -1;
                    }
                }
            }

            short corrected = degree;
            if( degree != 0 ) {
                if( corrected == -1 ) {
                    return -1;
                }
                for( short k = 0; k < corrected; k++ ) {
                    codewords[column + (blockLength - (
                        this.errorLocations [k] == 0 ? this.fieldSize :
                        this.errorLocations[k])) * depth] ^=
                    this.errorValues[k];
                }
                totalErrors += corrected;
            }
        }
        
        return totalErrors;
    }
}
