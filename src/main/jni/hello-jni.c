/*
 * The native fitting library that com.seldeza.lmndk.LMNDK binds, on MINPACK. One fitting problem is
 * kept between calls: its sizes and pointers to the caller's direct buffers.
 */
#include <cminpack.h>
#include <float.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(r, name) JNIEXPORT r JNICALL Java_com_seldeza_lmndk_LMNDK_##name(JNIEnv *env, jobject self
#define BUF(b) (*env)->GetDirectBufferAddress(env, b)
#define CONVERGED(info) ((info) >= 1 && (info) <= 4)
#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define MAX(a, b) ((a) > (b) ? (a) : (b))

static int numParam, numPoints, numFits, numPixels, pos, jacobian;
static float *timebins, *values, *variances, *profiles;
static double *irf, *params, *baseline, bias, scale;

/* Fits x to the residuals of f by lmdif or, given d, of d by lmder. With ci, writes there
 * 1.96 * sqrt(C_jj), C the covariance. Returns MINPACK's info. */
static int lm(cminpack_func_mn f, cminpack_funcder_mn d, void *p, int m, int n, double *x, double factor,
		double *ci)
{
	double fvec[m], fjac[m * n], diag[n], qtf[n], wa1[n], wa2[n], wa3[n], wa4[m];
	double tol = sqrt(DBL_EPSILON), sumsq = 0;
	int ipvt[n], nfev, njev;
	int info = d ? lmder(d, p, m, n, x, fvec, fjac, m, tol, tol, 0, 100 * (n + 1), diag, 1, factor, 0, &nfev,
			&njev, ipvt, qtf, wa1, wa2, wa3, wa4)
		: lmdif(f, p, m, n, x, fvec, tol, tol, 0, 200 * (n + 1), 0, diag, 1, factor, 0, &nfev, fjac, m, ipvt,
			qtf, wa1, wa2, wa3, wa4);
	if (ci) {
		for (int i = 0; i < m; i++)
			sumsq += fvec[i] * fvec[i];
		covar1(m, n, sumsq, fjac, m, ipvt, tol, wa1);
		for (int j = 0; j < n; j++)
			ci[j] = 1.96 * sqrt(fjac[j * m + j]);
	}
	return info;
}

/* Linear mode: data collection */

FN(void, MFAinitiateLM), jint nParam, jint nPoints, jobject timebinsBuffer, jobject irfBuffer, jint m, jint n,
		jint first)
{
	numParam = nParam;
	numPoints = nPoints;
	timebins = BUF(timebinsBuffer);
	irf = BUF(irfBuffer);
	numPixels = m * n;
	pos = first;
}

FN(void, MFAsetValues), jobject buffer) { values = BUF(buffer); }

FN(void, MFAsetVariances), jobject buffer) { variances = BUF(buffer); }

FN(void, MFAsetProfiles), jobject buffer) { profiles = BUF(buffer); }

/* Linear mode: fitting */

/* Delays the profile by shift[0], interpolating linearly over timebins; 0 outside them */
FN(void, MFAinterpolateProfile), jobject shiftBuffer, jobject profileBuffer, jobject tempBuffer)
{
	double shift = *(double *) BUF(shiftBuffer), *profile = BUF(profileBuffer), *old = BUF(tempBuffer);
	memcpy(old, profile, numPoints * sizeof *old);
	for (int i = 0; i < numPoints; i++) {
		double t = timebins[i] - shift;
		int j = 0;
		profile[i] = 0;
		if (t < timebins[0] || t > timebins[numPoints - 1])
			continue;
		while (j < numPoints - 2 && timebins[j + 1] < t)
			j++;
		profile[i] = old[j] + (old[j + 1] - old[j]) * (t - timebins[j]) / (timebins[j + 1] - timebins[j]);
	}
}

FN(void, MFAsetLinearModeFitData), jobject baselineBuffer, jobject biasBuffer)
{
	baseline = BUF(baselineBuffer);
	bias = *(double *) BUF(biasBuffer);
}

static double linearModel(const double *c, int i)
{
	double v = bias + baseline[i];
	for (int k = 0; k < numParam; k++)
		v += c[k] * profiles[k * numPoints + i];
	return v;
}

/* Weighted residuals, from pos on, of the curve whose index p points to */
static int linearResiduals(void *p, int m, int n, const double *c, double *fvec, int iflag)
{
	int curve = *(int *) p * numPoints;
	for (int i = pos; i < numPoints; i++)
		fvec[i - pos] = (linearModel(c, i) - values[curve + i]) / sqrt(variances[curve + i]);
	return 0;
}

FN(jboolean, MFAiterateLM), jobject dataBuffer, jobject paramsBuffer)
{
	float *data = BUF(dataBuffer);
	double *c = BUF(paramsBuffer);
	jboolean converged = JNI_TRUE;
	for (int p = 0; p < numPixels; p++, c += numParam) {
		memset(c, 0, numParam * sizeof *c);
		converged &= CONVERGED(lm(linearResiduals, NULL, &p, numPoints - pos, numParam, c, 100, NULL));
		for (int i = 0; i < numPoints; i++)
			data[p * numPoints + i] = linearModel(c, i);
	}
	return converged;
}

/* Non-linear mode */

/* Decays convolved with the irf, x = (a_0, tau_0, a_1, ...): model_i = sum_k a_k * sum_{j<=i}
 * irf_j * exp(-(t_i - t_j) / tau_k). iflag 1: the weighted residuals of curve *p; 2: the Jacobian. */
static int decays(void *p, int m, int n, const double *x, double *fvec, double *fjac, int ldfjac, int iflag)
{
	int curve = *(int *) p * numPoints;
	for (int i = pos; i < numPoints; i++) {
		double w = 1 / sqrt(variances[curve + i]), model = 0;
		for (int k = 0; k < n; k += 2) {
			double sum = 0, dsum = 0;
			for (int j = 0; j <= i; j++) {
				double dt = timebins[i] - timebins[j], e = irf[j] * exp(-dt / x[k + 1]);
				sum += e;
				dsum += e * dt;
			}
			model += x[k] * sum;
			if (iflag == 2) {
				fjac[i - pos + ldfjac * k] = w * sum;
				fjac[i - pos + ldfjac * (k + 1)] = w * x[k] * dsum / (x[k + 1] * x[k + 1]);
			}
		}
		if (iflag == 1)
			fvec[i - pos] = w * (model - values[curve + i]);
	}
	return 0;
}

static int decayResiduals(void *p, int m, int n, const double *x, double *fvec, int iflag)
{
	return decays(p, m, n, x, fvec, NULL, m, 1);
}

FN(void, initiateLM), jint nParam, jobject P, jint nPoints, jint nFits, jint canJacBlock, jdouble factor)
{
	numParam = nParam;
	params = BUF(P);
	numPoints = nPoints;
	numFits = nFits;
	jacobian = canJacBlock;
	scale = factor;
}

FN(void, iterateLM), jobject eflagsBuffer, jobject ciBuffer)
{
	int *eflags = BUF(eflagsBuffer);
	double *ci = BUF(ciBuffer);
	for (int f = 0; f < numFits; f++)
		eflags[f] = lm(decayResiduals, jacobian ? decays : NULL, &f, numPoints - pos, numParam,
				params + f * numParam, scale, ci + f * numParam);
}

/* Profile fitting */

static int flat(const double *a, int n)
{
	for (int i = 1; i < n; i++)
		if (a[i] != a[0])
			return 0;
	return 1;
}

static double correlation(const double *a, const double *b, int n)
{
	double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
	for (int i = 0; i < n; i++) {
		sa += a[i];
		sb += b[i];
		sab += a[i] * b[i];
		saa += a[i] * a[i];
		sbb += b[i] * b[i];
	}
	return (sab - sa * sb / n) / sqrt((saa - sa * sa / n) * (sbb - sb * sb / n));
}

/* The shift s with the largest mean product of g_i and f_(i-s) over their overlap, refined by a
 * parabola; finfo = {s, the correlation at the integer s} */
FN(jboolean, alignprofile), jobject fBuffer, jobject gBuffer, jobject finfoBuffer, jint lpos)
{
	double *f = BUF(fBuffer), *g = BUF(gBuffer), *finfo = BUF(finfoBuffer);
	int h = lpos / 2, best = -h;
	if (lpos < 3 || flat(f, lpos) || flat(g, lpos))
		return JNI_FALSE;
	double c[2 * h + 1];
	for (int s = -h; s <= h; s++) {
		double sum = 0;
		for (int i = MAX(s, 0); i < lpos + MIN(s, 0); i++)
			sum += g[i] * f[i - s];
		c[s + h] = sum / (lpos - abs(s));
		if (c[s + h] > c[best + h])
			best = s;
	}
	finfo[0] = best;
	if (best > -h && best < h) {
		double left = c[best + h - 1], mid = c[best + h], right = c[best + h + 1];
		if (left - 2 * mid + right < 0)
			finfo[0] += (left - right) / (2 * (left - 2 * mid + right));
	}
	finfo[1] = correlation(g + MAX(best, 0), f + MAX(-best, 0), lpos - abs(best));
	return JNI_TRUE;
}

/* points holds (x, y) pairs */
static int lineResiduals(void *points, int m, int n, const double *line, double *fvec, int iflag)
{
	const double *xy = points;
	for (int i = 0; i < m; i++)
		fvec[i] = line[0] + line[1] * xy[2 * i] - xy[2 * i + 1];
	return 0;
}

/* The line (offset, slope) through the lowest point of each run of spacing samples */
FN(jboolean, fitBaseline), jobject xBuffer, jobject yBuffer, jobject paramsBuffer, jint bins, jint spacing)
{
	double *x = BUF(xBuffer), *y = BUF(yBuffer), *line = BUF(paramsBuffer);
	if (bins < 2)
		return JNI_FALSE;
	double points[2 * bins];
	for (int b = 0; b < bins; b++) {
		int low = b * spacing;
		for (int i = low + 1; i < (b + 1) * spacing; i++)
			if (y[i] < y[low])
				low = i;
		points[2 * b] = x[low];
		points[2 * b + 1] = y[low];
	}
	line[0] = line[1] = 0;
	return CONVERGED(lm(lineResiduals, NULL, points, bins, 2, line, 100, NULL));
}

/* Gaussian fitting: x = (A, mu, sigma, B), model_i = A * exp(-(i - mu)^2 / (2 sigma^2)) + B */

static int gaussianResiduals(void *data, int m, int n, const double *x, double *fvec, int iflag)
{
	const double *y = data;
	for (int i = 0; i < m; i++)
		fvec[i] = x[0] * exp(-(i - x[1]) * (i - x[1]) / (2 * x[2] * x[2])) + x[3] - y[i];
	return 0;
}

FN(jboolean, fitGaussian), jobject dataBuffer, jint n, jobject outputBuffer, jint outputSize, jboolean printFlag)
{
	double *y = BUF(dataBuffer), x[4];
	int peak = 0, low = 0, wide = 0;
	if (n < 4)
		return JNI_FALSE;
	for (int i = 1; i < n; i++) {
		peak = y[i] > y[peak] ? i : peak;
		low = y[i] < y[low] ? i : low;
	}
	for (int i = 0; i < n; i++)
		wide += y[i] > (y[peak] + y[low]) / 2;
	x[0] = y[peak] - y[low];
	x[1] = peak;
	x[2] = wide / (2 * sqrt(2 * log(2)));
	x[3] = y[low];
	if (printFlag)
		printf("fitGaussian start: A=%g mu=%g sigma=%g B=%g\n", x[0], x[1], x[2], x[3]);
	int info = lm(gaussianResiduals, NULL, y, n, 4, x, 100, NULL);
	if (printFlag) {
		printf("fitGaussian result: A=%g mu=%g sigma=%g B=%g info=%d\n", x[0], x[1], x[2], x[3], info);
		fflush(stdout);
	}
	memcpy(BUF(outputBuffer), x, MIN(outputSize, 4) * sizeof *x);
	return CONVERGED(info);
}
