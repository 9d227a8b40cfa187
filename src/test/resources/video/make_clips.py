# Writes clip.mp4 and clip.ts (VideoPlaybackTest's media): ten 16x16 H.264 frames at 10 fps, a hand-made
# baseline SPS/PPS and one IDR slice per frame (content not meant to decode). Usage: python3 make_clips.py DIR
import struct, zlib, sys, os
class Bits:
    def __init__(s): s.b=[]
    def u(s,n,v):
        for i in range(n-1,-1,-1): s.b.append((v>>i)&1)
    def ue(s,v):
        v+=1; n=v.bit_length(); s.u(n-1,0); s.u(n,v)
    def se(s,v): s.ue(2*v-1 if v>0 else -2*v)
    def trail(s):
        s.b.append(1)
        while len(s.b)%8: s.b.append(0)
    def bytes(s):
        return bytes(int(''.join(map(str,s.b[i:i+8])),2) for i in range(0,len(s.b),8))
def sps():
    b=Bits(); b.u(8,66); b.u(8,0xC0); b.u(8,10); b.ue(0); b.ue(0); b.ue(2); b.ue(1); b.u(1,0)
    b.ue(0); b.ue(0); b.u(1,1); b.u(1,1); b.u(1,0); b.u(1,0); b.trail(); return b'\x67'+b.bytes()
def pps():
    b=Bits(); b.ue(0); b.ue(0); b.u(1,0); b.u(1,0); b.ue(0); b.ue(0); b.ue(0); b.u(1,0); b.u(2,0)
    b.se(0); b.se(0); b.se(0); b.u(1,1); b.u(1,0); b.u(1,0); b.trail(); return b'\x68'+b.bytes()
def idr(i):
    b=Bits(); b.ue(0); b.ue(7); b.ue(0); b.u(4,0); b.ue(i); b.u(1,0); b.u(1,0); b.se(0); b.ue(1)
    b.ue(0); b.trail(); return b'\x65'+b.bytes()  # I_16x16 mb, garbage is fine
SPS,PPS=sps(),pps()
def box(t,*p): d=b''.join(p); return struct.pack('>I',8+len(d))+t+d
def full(t,v,f,*p): return box(t,struct.pack('>I',(v<<24)|f),*p)
N=10
samples=[struct.pack('>I',len(x))+x for x in (idr(i%2) for i in range(N))]
matrix=struct.pack('>9I',0x10000,0,0,0,0x10000,0,0,0,0x40000000)
def mp4():
    avcc=box(b'avcC',bytes([1,66,0xC0,10,0xFF,0xE1]),struct.pack('>H',len(SPS)),SPS,b'\x01',struct.pack('>H',len(PPS)),PPS)
    avc1=box(b'avc1',b'\0'*6,struct.pack('>H',1),b'\0'*16,struct.pack('>HHII',16,16,0x480000,0x480000),b'\0'*4,struct.pack('>H',1),b'\0'*32,struct.pack('>Hh',0x18,-1),avcc)
    def moov(off):
        stbl=box(b'stbl',full(b'stsd',0,0,struct.pack('>I',1),avc1),full(b'stts',0,0,struct.pack('>III',1,N,1)),
            full(b'stsc',0,0,struct.pack('>IIII',1,1,N,1)),full(b'stsz',0,0,struct.pack('>II',0,N),*[struct.pack('>I',len(s)) for s in samples]),
            full(b'stco',0,0,struct.pack('>II',1,off)))
        minf=box(b'minf',full(b'vmhd',0,1,b'\0'*8),box(b'dinf',full(b'dref',0,0,struct.pack('>I',1),full(b'url ',0,1))),stbl)
        mdia=box(b'mdia',full(b'mdhd',0,0,struct.pack('>IIIIHH',0,0,10,N,0x55c4,0)),full(b'hdlr',0,0,b'\0'*4,b'vide',b'\0'*12,b'video\0'),minf)
        trak=box(b'trak',full(b'tkhd',0,3,struct.pack('>IIIII',0,0,1,0,N*100),b'\0'*8,struct.pack('>HHHH',0,0,0,0),matrix,struct.pack('>II',16<<16,16<<16)),mdia)
        return box(b'moov',full(b'mvhd',0,0,struct.pack('>IIIIIH',0,0,1000,N*100,0x10000,0x100),b'\0'*10,matrix,b'\0'*24,struct.pack('>I',2)),trak)
    ftyp=box(b'ftyp',b'isom',struct.pack('>I',0x200),b'isomiso2avc1mp41')
    m=moov(0); off=len(ftyp)+len(m)+8
    return ftyp+moov(off)+box(b'mdat',*samples)
def crc(d):
    c=0xFFFFFFFF
    for x in d:
        c^=x<<24
        for _ in range(8): c=((c<<1)^0x04C11DB7)&0xFFFFFFFF if c&0x80000000 else (c<<1)&0xFFFFFFFF
    return c
cc={}
def pkt(pid,payload,start):
    c=cc.get(pid,0); cc[pid]=(c+1)&15
    hdr=struct.pack('>BHB',0x47,(0x4000 if start else 0)|pid,0x10|c)
    room=184-len(payload)
    if room>0:
        hdr=struct.pack('>BHB',0x47,(0x4000 if start else 0)|pid,0x30|c)
        af=bytes([room-1])+(bytes([0])+b'\xff'*(room-2) if room>1 else b'')
        return hdr+af+payload
    return hdr+payload
def section(tid,body):
    s=bytes([tid])+struct.pack('>H',0xB000|(len(body)+4))+body
    return b'\0'+s+struct.pack('>I',crc(s))
def pts(t): return bytes([0x21|((t>>29)&0x0E),(t>>22)&0xFF,((t>>14)&0xFE)|1,(t>>7)&0xFF,((t<<1)&0xFE)|1])
def ts():
    out=pkt(0,section(0,struct.pack('>HBBBHH',1,0xC1,0,0,1,0xE000|0x1000)),True)
    out+=pkt(0x1000,section(2,struct.pack('>HBBBHH',1,0xC1,0,0,0xE100,0xF000)+struct.pack('>BHH',0x1B,0xE100,0xF000)),True)
    for i in range(N):
        es=b'\0\0\0\x01\x09\xf0'+(b'\0\0\0\x01'+SPS+b'\0\0\0\x01'+PPS if i==0 else b'')+b'\0\0\0\x01'+idr(i%2)
        pes=b'\0\0\x01\xe0\0\0\x80\x80\x05'+pts(9000+i*9000)+es
        out+=pkt(0x100,pes,True)
    return out
d=sys.argv[1]; os.makedirs(d,exist_ok=True)
open(os.path.join(d,'clip.mp4'),'wb').write(mp4())
open(os.path.join(d,'clip.ts'),'wb').write(ts())
print(len(mp4()),len(ts()))
